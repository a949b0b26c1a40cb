/*
 * Downloads the files uploaded to each task of one organization in one contest year from the site
 * into download/<year>/<org>/<task id>/. main reads -y and -o, fetches the organization's task
 * list as JSON, then loads each task's HTML page with jsoup and walks its uploaded-files table.
 * For each row with a site-relative link, it copies the file to disk and sets the file and folder
 * times from the page's upload date. isInside checks every directory and file path built from page
 * data against the download tree before anything is written.
 */
package velriZo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DownloadGCIFiles
{
    public static void main( String[] args ) throws MalformedURLException, ParseException, IOException
    {
        Options options = new Options();
        options.addOption("y", "year", true, "Year to download");
        options.addOption("o", "organization", true, "Shortname of organization to download");
        options.addOption("h", "help", false, "Display this message");
        // Marking o and y required after they were added does not make parse check them, so a
        // missing one, like -h, is caught by the hasOption check below.
        options.getOption("o").setRequired(true);
        options.getOption("y").setRequired(true);
        CommandLineParser cmdParser = new BasicParser();
        String year = "";
        String org = "";
        try
        {
            CommandLine line = cmdParser.parse(options, args);
            year = line.getOptionValue("y");
            org = line.getOptionValue("o");
            // Both values are read before this check, so a missing option only yields null here,
            // and this branch exits before year or org is used; -h also exits with status 1.
            if (line.hasOption("h") || !line.hasOption("o") || !line.hasOption("y"))
            {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("VelriZo", "Tool to download GCI files", options, "", true);
                System.exit(1);
            }
        }
        catch (org.apache.commons.cli.ParseException exp)
        {
            System.err.println("Invalid arguments.  Reason: " + exp.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("VelriZo", "Tool to download GCI files", options, "", true);
            System.exit(1);
        }
        JSONParser parser = new JSONParser();
        // Pattern for the upload date cell: k is hour 1-24, and m accepts one- or two-digit
        // minutes. Month names are read in English, as the site writes them.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy k:m z", Locale.ENGLISH);
        // Root that every task directory must lie strictly under, as checked by isInside below.
        File baseDir = new File("download/" + year + "/" + org + "/");
        InputStream is = new URL(
                "http://www.google-melange.com/gci/org/google/gci" + year + "/" + org + "?fmt=json&limit=100&idx=1&limit=10000000")
                .openStream();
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
            // A read error is only printed; parsing then runs on whatever text was read before it.
            e.printStackTrace();
        }
        try
        {
            // The casts expect data to hold an object whose array lists tasks, each with a columns
            // object carrying key and title; another shape throws ClassCastException or
            // NullPointerException out of main.
            JSONObject jsonObject = (JSONObject) parser.parse(sb.toString());
            JSONArray jsonArray = (JSONArray) ((JSONObject) jsonObject.get("data")).get("");
            for (Object task : jsonArray)
            {
                JSONObject jsonTask = (JSONObject) task;
                String id = (String) ((JSONObject) jsonTask.get("columns")).get("key");
                String name = (String) ((JSONObject) jsonTask.get("columns")).get("title");
                String url = "http://www.google-melange.com/gci/task/view/google/gci" + year + "/" + id;
                Document doc = new Document("");
                //Need to place the timeout in case of the page load timing out.
                try
                {
                    // The 10000 ms timeout bounds each page load; on failure the error is logged
                    // and doc stays the blank document made above.
                    doc = Jsoup.connect(url).timeout(10000).get();
                }
                catch (IOException ex)
                {
                    Logger.getLogger(DownloadGCIFiles.class.getName()).log(Level.SEVERE, null, ex);
                }
                // The first element with this class is used; a page without one, such as the empty
                // document of a failed fetch, is skipped. Each child of its first child is one
                // uploaded file row.
                Element files = doc.getElementsByClass("block-task-uploaded-code-listing").first();
                if (files == null)
                {
                    continue;
                }
                Elements fileList = files.child(0).children();
                System.out.print("Downloading files for task " + id + " ... ");
                for (Element file : fileList)
                {
                    // The path is the same for every row of a task, so a rejected id is logged
                    // once per file row.
                    File dir = new File("download/" + year + "/" + org + "/" + id + "/");
                    // An id such as "../x" resolves outside baseDir and is refused; an empty id
                    // resolves to baseDir itself, which isInside also rejects.
                    if (!isInside(baseDir, dir))
                    {
                        Logger.getLogger(DownloadGCIFiles.class.getName()).log(Level.WARNING, "Skipping task with invalid id: {0}", id);
                        continue;
                    }
                    // Created before the link check, so a task whose rows carry no usable link
                    // still gets an empty folder.
                    dir.mkdirs();
                    //only download entries that have an <a> tag with a site-relative href.
                    if (file.child(0).children().size() > 0 && !(file.child(0).child(0).attributes().get("href").contains("://")))
                    {
                        URL downloadUrl = new URL("http://www.google-melange.com" + file.child(0).child(0).attributes().get("href"));
                        String fileName = file.child(0).child(0).text();
                        // The third cell of the row holds the upload time text that sdf parses.
                        String date = file.child(2).html();
                        // The name is the link's text, so "../" in it is caught by the check
                        // below.
                        File out = new File("download/" + year + "/" + org + "/" + id + "/" + fileName);
                        if (!isInside(dir, out))
                        {
                            Logger.getLogger(DownloadGCIFiles.class.getName()).log(Level.WARNING, "Skipping file with invalid name: {0}", fileName);
                            continue;
                        }
                        try
                        {
                            // A failed copy is logged and the loop still goes on to set the
                            // timestamps.
                            FileUtils.copyURLToFile(downloadUrl, out);
                        }
                        catch (IOException ex)
                        {
                            Logger.getLogger(DownloadGCIFiles.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        // A date that does not match the pattern throws java.text.ParseException,
                        // which main declares, so it ends the whole run.
                        Date newDate = sdf.parse(date);
                        out.setLastModified(newDate.getTime());
                        // The folder keeps the time of the last file row processed in the task.
                        dir.setLastModified(newDate.getTime());
                    }
                }
                System.out.println("Done");
            }
        }
        catch (org.json.simple.parser.ParseException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve "." and ".." before comparing. Appending the separator to both stops
     * sibling prefix matches: base /d/org/ does not prefix candidate /d/orgX/. Equality is
     * refused, so the candidate must lie strictly below base; an empty name gives a candidate
     * equal to base and returns false. A failed canonicalization throws IOException up to main.
     */
    private static boolean isInside(File base, File candidate) throws IOException
    {
        String basePath = base.getCanonicalPath() + File.separator;
        String candidatePath = candidate.getCanonicalPath() + File.separator;
        return candidatePath.startsWith(basePath) && !candidatePath.equals(basePath);
    }
}
