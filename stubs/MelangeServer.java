// Stand-in for the Melange web site (www.google-melange.com), which no longer exists. It serves,
// computed from DATA_DIR laid out as gci<YEAR>/<ORG>/<TASK_ID>/, an organization's task list as
// JSON, each task's page as HTML with one row an uploaded file, and those files. The programs reach
// it as their HTTP proxy: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
// Run: java stubs/MelangeServer.java DATA_DIR PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MelangeServer
{
    static final String TASK_FILE = "task.properties";
    static Path data;

    public static void main(String[] args) throws IOException
    {
        data = Paths.get(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", MelangeServer::handle);
        server.start();
        System.out.println("Melange stand-in listening on 127.0.0.1:" + args[1]);
    }

    static void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String[] p = path.split("/");
        String type = "text/html; charset=utf-8";
        byte[] body = null;
        if (path.startsWith("/gci/org/google/") && p.length == 6 && Files.isDirectory(data.resolve(p[4]).resolve(p[5])))
        {
            type = "application/json; charset=utf-8";
            body = taskList(data.resolve(p[4]).resolve(p[5])).getBytes(StandardCharsets.UTF_8);
        }
        else if (path.startsWith("/gci/task/view/google/") && p.length == 7 && Files.isDirectory(data.resolve(p[5])))
        {
            try (Stream<Path> orgs = Files.list(data.resolve(p[5])))
            {
                Path task = orgs.map(org -> org.resolve(p[6])).filter(Files::isDirectory).findFirst().orElse(null);
                body = task == null ? null : taskPage(task).getBytes(StandardCharsets.UTF_8);
            }
        }
        else if (path.startsWith("/files/") && Files.isRegularFile(data.resolve(path.substring(7))))
        {
            type = "application/octet-stream";
            body = Files.readAllBytes(data.resolve(path.substring(7)));
        }
        if (body == null)
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    static String taskList(Path org) throws IOException
    {
        StringBuilder json = new StringBuilder("{\"data\":{\"\":[");
        for (Path task : sorted(org))
        {
            if (!Files.isDirectory(task))
            {
                continue;
            }
            Properties props = properties(task);
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                .append("{\"columns\":{\"key\":").append(quote(task.getFileName().toString()))
                .append(",\"title\":").append(quote(props.getProperty("title", "")))
                .append(",\"student\":").append(quote(props.getProperty("student", ""))).append("}}");
        }
        return json.append("]}}").toString();
    }

    static String taskPage(Path task) throws IOException
    {
        String student = properties(task).getProperty("student", "");
        SimpleDateFormat uploaded = new SimpleDateFormat("MMM dd yyyy k:mm z", Locale.ENGLISH);
        uploaded.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder html = new StringBuilder();
        for (Path file : sorted(task))
        {
            String name = file.getFileName().toString();
            if (name.equals(TASK_FILE))
            {
                continue;
            }
            html.append("<tr><td><a href=\"/files/").append(data.relativize(file).toString().replace('\\', '/'))
                .append("\">").append(name).append("</a></td><td>").append(student).append("</td><td>")
                .append(uploaded.format(Files.getLastModifiedTime(file).toMillis())).append("</td></tr>\n");
        }
        // A task without uploads has no listing block.
        return "<html><body>" + (html.length() == 0 ? ""
                : "<table class=\"block-task-uploaded-code-listing\"><tbody>\n" + html + "</tbody></table>") + "</body></html>\n";
    }

    static List<Path> sorted(Path dir) throws IOException
    {
        try (Stream<Path> entries = Files.list(dir))
        {
            return entries.sorted().collect(Collectors.toList());
        }
    }

    static Properties properties(Path task) throws IOException
    {
        Properties props = new Properties();
        if (Files.isRegularFile(task.resolve(TASK_FILE)))
        {
            try (Reader reader = Files.newBufferedReader(task.resolve(TASK_FILE)))
            {
                props.load(reader);
            }
        }
        return props;
    }

    static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
