/*
 * Prints one comma-joined line for each uploaded patch across the tasks of one fixed organization
 * and contest year. main fetches the task list as JSON, loads each task page with jsoup, and finds
 * its uploaded-files table. For each row whose first cell's HTML contains "patch", it prints the
 * task id, student, task URL and that HTML.
 */
package velriZo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ScrapeGCIToCSV
{

    public static void main(String[] args) throws MalformedURLException, IOException
    {
        JSONParser parser = new JSONParser();
        InputStream is = new URL("http://www.google-melange.com/gci/org/google/gci2012/brlcad?fmt=json&limit=200&idx=1&_=1387579165437").openStream();
        //next lines to reads from URL with json response
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        try (br)
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }
        }
        catch (IOException e)
        {
            // A read error is only printed; parsing then continues on the text read so far.
            e.printStackTrace();
        }
        try
        {
            JSONObject jsonObject = (JSONObject) parser.parse(sb.toString());
            JSONArray jsonArray = (JSONArray) ((JSONObject) jsonObject.get("data")).get("");
            for (Object task : jsonArray)
            {
                JSONObject jsonTask = (JSONObject) task;
                String id = (String) ((JSONObject) jsonTask.get("columns")).get("key");
                String student = (String) ((JSONObject) jsonTask.get("columns")).get("student");
                String url = "http://www.google-melange.com/gci/task/view/google/gci2012/" + id;
                // Not caught here: a page that fails or exceeds 5000 ms throws IOException out of
                // main and stops the run.
                Document doc = Jsoup.connect(url).timeout(5000).get();
                Element files = doc.getElementsByClass("block-task-uploaded-code-listing").first();
                if (files == null)
                {
                    continue;
                }
                Elements fileList = files.child(0).children();
                for (Element file : fileList)
                {
                    // Matching runs on the cell's HTML, so "patch" in a link's href counts as well
                    // as in its text.
                    if (file.child(0).html().contains("patch"))
                    {
                        // Fields are joined with bare commas, so a comma inside the student name
                        // or the HTML adds a column.
                        System.out.println(id + "," + student + "," + url + "," + file.child(0).html());
                    }
                }
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }
}
