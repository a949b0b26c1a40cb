/*
 * Builds a temporary data tree of three tasks, starts stubs/MelangeServer.java as a child process
 * serving it on a free port, and runs DownloadGCIFiles and ScrapeGCIToCSV in separate JVMs that
 * reach that server through their HTTP proxy settings. Each test gets a fresh working folder and
 * checks the exit code and printed lines returned by run, or the files written under download/.
 * The data and server are shared by all tests: they are set up once before them, and the server is
 * destroyed after them.
 */
package velriZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each program's main class in its own process and working folder, against the site stand-in
 * in stubs/ serving data written here.
 */
class GciJobsTest
{
    /**
     * The child processes use the same Java installation as the tests, which must be able to
     * launch a single-file source program for the server.
     */
    static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    /**
     * Expected prefix of each task page URL the scraper prints. The local server answers
     * /gci/task/view/google/gci2012/101 because that path splits into 7 parts, with gci2012 as the
     * year folder and 101 as the task.
     */
    static final String TASK_PAGE = "http://www.google-melange.com/gci/task/view/google/gci2012/";

    @TempDir
    static Path data;
    static Process server;
    static int port;

    @BeforeAll
    static void startServer() throws IOException
    {
        // Upload times carry seconds, but downloads are expected at whole minutes, e.g. 14:05:37
        // becomes 14:05:00, because the task page shows only hours and minutes.
        upload("101", "alice", "fix-crash.patch", "--- a\n+++ b\n", "2012-12-20T14:05:37Z");
        // Not a .patch file, so it is downloaded but never scraped.
        upload("101", "alice", "screenshot.png", "not a diff", "2012-12-21T09:30:12Z");
        upload("102", "bob", "docs.patch", "+ more docs\n", "2013-01-02T23:59:59Z");
        // Task 103 has only task.properties, so its page lists no uploads.
        upload("103", "carol", null, null, null);
        // Binding port 0 gets a free port from the OS; closing the socket afterwards lets the
        // server bind that number.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(JAVA, "stubs/MelangeServer.java", data.toString(), String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its listening line, which it does only after start(), so
        // no test connects too early.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterAll
    static void stopServer()
    {
        server.destroy();
    }

    static void upload(String id, String student, String name, String content, String time) throws IOException
    {
        Path task = Files.createDirectories(data.resolve("gci2012/brlcad/" + id));
        // The server reads title and student from this file for the task list and task pages.
        Files.writeString(task.resolve("task.properties"), "title=Task " + id + "\nstudent=" + student + "\n");
        if (name != null)
        {
            Files.writeString(task.resolve(name), content);
            // The server reports a file's last-modified time as its upload time.
            Files.setLastModifiedTime(task.resolve(name), FileTime.from(Instant.parse(time)));
        }
    }

    /**
     * Runs the main class in dir, in a locale whose month names differ from the site's, and returns
     * its exit code followed by the lines it printed.
     */
    static List<String> run(Path dir, Class<?> main, String... args) throws Exception
    {
        // German month abbreviations differ from the English ones on the page, so a program that
        // parses dates with its default locale fails here. The proxy flags send its plain HTTP
        // requests to localhost:port.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path"), "-Duser.language=de",
                "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + port, main.getName()));
        command.addAll(Arrays.asList(args));
        // Relative output such as download/ lands in the test's own folder.
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        List<String> lines = new ArrayList<>();
        // All output is read before waitFor, so a full pipe cannot stall the child.
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
        {
            out.lines().forEach(lines::add);
        }
        // The exit code goes first, so get(0) is the code and get(1) is the first printed line.
        lines.add(0, String.valueOf(process.waitFor()));
        return lines;
    }

    static void assertDownloaded(Path dir, String id, String name, String content, String minute) throws IOException
    {
        Path file = dir.resolve("download/2012/brlcad/" + id + "/" + name);
        assertEquals(content, Files.readString(file));
        assertEquals(Instant.parse(minute), Files.getLastModifiedTime(file).toInstant());
    }

    @Test
    void downloadsEachUploadDatedByItsUploadMinute(@TempDir Path dir) throws Exception
    {
        assertEquals("0", run(dir, DownloadGCIFiles.class, "-y", "2012", "-o", "brlcad").get(0));
        assertDownloaded(dir, "101", "fix-crash.patch", "--- a\n+++ b\n", "2012-12-20T14:05:00Z");
        assertDownloaded(dir, "101", "screenshot.png", "not a diff", "2012-12-21T09:30:00Z");
        // Uploaded in 2013, yet stored under the 2012 folder given by -y.
        assertDownloaded(dir, "102", "docs.patch", "+ more docs\n", "2013-01-02T23:59:00Z");
        // task.properties is never listed on a task page, so it must not be downloaded.
        assertFalse(Files.exists(dir.resolve("download/2012/brlcad/103/task.properties")));
    }

    @Test
    void downloadWithoutOrganizationPrintsUsage(@TempDir Path dir) throws Exception
    {
        List<String> out = run(dir, DownloadGCIFiles.class, "-y", "2012");
        assertEquals("1", out.get(0));
        // A missing -o gives exit code 1, a usage line first, and no download folder.
        assertTrue(out.get(1).startsWith("usage: VelriZo"));
        assertFalse(Files.exists(dir.resolve("download")));
    }

    @Test
    void scrapePrintsOneLineForEachPatchUpload(@TempDir Path dir) throws Exception
    {
        // Only .patch uploads appear, one line each, in task order: id, student, page URL, then
        // the page's link HTML.
        assertEquals(Arrays.asList("0",
                "101,alice," + TASK_PAGE + "101,<a href=\"/files/gci2012/brlcad/101/fix-crash.patch\">fix-crash.patch</a>",
                "102,bob," + TASK_PAGE + "102,<a href=\"/files/gci2012/brlcad/102/docs.patch\">docs.patch</a>"),
                run(dir, ScrapeGCIToCSV.class));
    }
}
