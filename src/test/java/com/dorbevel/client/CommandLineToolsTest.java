/*
 * Runs the text cleaner, the SQL query client and the HTTP benchmark through their static mains.
 * Files are written and read as ISO-8859-1, and run swaps standard input and output to feed a main
 * and capture what it prints. The query-client tests take their connection from database() and
 * need a reachable PostgreSQL server. The benchmark test serves a page from an in-process
 * HttpServer and reads the report from HttpBenchmark.log.
 */
package com.dorbevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevel.client.httpbench.HttpBenchmark;
import com.dorbevel.client.sql.QueryClient;
import com.dorbevel.client.textcleaner.TextCleaner;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line client tools, run through their main methods. */
public class CommandLineToolsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * ISO-8859-1 maps each byte to one char, so CR and LF bytes come back exactly as the tool wrote
   * them.
   */
  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
  }

  static void write(File f, String s) throws Exception {
    Files.write(f.toPath(), s.getBytes("ISO-8859-1"));
  }

  /** Runs a main with the given standard input and returns what it printed. */
  static String run(String input, ThrowingRunnable main) throws Exception {
    PrintStream out = System.out;
    InputStream in = System.in;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    System.setIn(new ByteArrayInputStream(input.getBytes()));
    try {
      main.run();
    } finally {
      System.setOut(out);
      System.setIn(in);
    }
    return buffer.toString();
  }

  /**
   * Lets a lambda call a main that declares checked exceptions.
   */
  interface ThrowingRunnable {
    void run() throws Exception;
  }

  @Test
  public void textCleanerRewritesTheLineEndingsOfTheFilesOfItsExtensions() throws Exception {
    File dir = tmp.newFolder();
    File sub = new File(dir, "sub");
    sub.mkdir();
    write(new File(dir, "a.txt"), "one\r\ntwo\rthree");
    write(new File(sub, "b.txt"), "x\r\n");
    write(new File(dir, "c.bin"), "keep\r\n");
    // With -n and extension txt, CRLF and a lone CR both become LF, and a missing final newline is
    // added ("three" ends as "three\n"). Files in subdirectories are included; c.bin keeps its
    // CRLF because its extension is not listed.
    TextCleaner.main(new String[] {"-n", dir.getPath(), "txt"});
    assertEquals("one\ntwo\nthree\n", read(new File(dir, "a.txt")));
    assertEquals("x\n", read(new File(sub, "b.txt")));
    assertEquals("keep\r\n", read(new File(dir, "c.bin")));

    // An unknown option keeps CRLF; no extension means every file.
    TextCleaner.main(new String[] {"-x", dir.getPath()});
    assertEquals("keep\r\n", read(new File(dir, "c.bin")));
    // After the first run b.txt held "x\n", so this second run wrote CRLF back into it.
    assertEquals("x\r\n", read(new File(sub, "b.txt")));
  }

  @Test
  public void textCleanerTakesTheDirectoryAfterItsVerboseOption() throws Exception {
    File dir = tmp.newFolder();
    write(new File(dir, "a.txt"), "one\r\n");
    // The directory is found after -verbose, and verbose output starts with a line beginning
    // "Parsing ".
    assertTrue(run("", () -> TextCleaner.main(new String[] {"-n", "-verbose", dir.getPath(), "txt"}))
        .startsWith("Parsing "));
    assertEquals("one\n", read(new File(dir, "a.txt")));
  }

  /**
   * Returns the driver class, JDBC URL, user and password, in that order. Each comes from the
   * PGHOST, PGUSER or PGPASSWORD environment variable, with a default when it is unset.
   */
  static String[] database() {
    String host = System.getenv().getOrDefault("PGHOST", "localhost");
    return new String[] {"org.postgresql.Driver", "jdbc:postgresql://" + host + "/postgres",
        System.getenv().getOrDefault("PGUSER", "test"),
        System.getenv().getOrDefault("PGPASSWORD", "test")};
  }

  @Test
  public void queryClientPrintsTheRowsOfAQueryAndGoesOnAfterAnError() throws Exception {
    // The input holds a failing statement, a statement split over two lines, a third statement
    // that begins on the same line after its semicolon and ends at the lone ";", and then the
    // .tables command.
    String out = run("select no from nowhere;\nselect id, name\n from (values (1, 'one'), (2, null)) t(id, name)"
        + "; select 3 as three\n;\n.tables\n", () -> QueryClient.main(database()));
    assertTrue(out, out.startsWith("Error: "));
    // Skips the error output and starts at the header line of the first result set.
    String[] lines = out.substring(out.indexOf("\nid ") + 1).split("\r?\n");
    assertTrue(lines[0], lines[0].matches("id +name +"));
    assertTrue(lines[1], lines[1].matches("-+"));
    // Columns are padded to fixed widths: "1" plus 11 spaces fills 12 characters and "one" plus 12
    // spaces fills 15.
    assertEquals("1           one            ", lines[2]);
    // A null value is printed as blanks of the column's full width, so the row is "2" plus 25
    // spaces, 27 characters in all.
    assertEquals("2                          ", lines[3]);
    // What follows the semicolon is the start of the next statement.
    assertTrue(lines[4], lines[4].startsWith("three"));
    // lines[5] is the dash line under "three", and the single row "3" is padded to 12 characters.
    assertEquals("3           ", lines[6]);
    // The .tables command prints table metadata whose heading includes TABLE_NAME.
    assertTrue(out, out.contains("TABLE_NAME"));
  }

  @Test
  public void queryClientReportsAFailedConnection() throws Exception {
    String[] args = database();
    // Index 3 is the password, so the connection attempt fails.
    args[3] = "wrong";
    assertTrue(run("", () -> QueryClient.main(args)).startsWith("Unable to connect: "));
  }

  @Test
  public void queryClientAnswersStatementsAfterAFailedConnectionAndReadsOn() throws Exception {
    String[] args = database();
    args[3] = "wrong";
    String out = run("select 1;\n.tables\n", () -> QueryClient.main(args));
    // The limit -1 keeps trailing empty pieces, so the number of pieces minus one counts each
    // occurrence. Both the select and .tables must be answered with "not connected".
    assertEquals(out, 2, out.split("Error: not connected", -1).length - 1);
  }

  @Test
  public void httpBenchmarkSendsRequestsAndReportsPagesPerSecond() throws Exception {
    // Port 0 lets the system pick a free port on the loopback address.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // A one-element array lets the handler lambda count requests.
    int[] hits = new int[1];
    server.createContext("/page", exchange -> {
      synchronized (hits) {
        hits[0]++;
      }
      byte[] body = "hello".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // log is a static field of HttpBenchmark. It is swapped here and restored in the finally block
    // along with stopping the server.
    PrintStream old = HttpBenchmark.log;
    HttpBenchmark.log = new PrintStream(log, true);
    try {
      HttpBenchmark.main(new String[] {"localhost", "" + server.getAddress().getPort(), "/page", "2"});
      // Polls for the report line for at most 300 × 100 ms, that is 30 seconds, before the
      // assertions run.
      for (int i = 0; i < 300 && !log.toString().contains("Pages/sec: "); i++)
        Thread.sleep(100);
    } finally {
      server.stop(0);
      HttpBenchmark.log = old;
    }
    assertTrue(log.toString(), log.toString().matches("(?s)Starting...\\s+Pages/sec: [0-9.]+ Latency: [0-9.]+.*"));
    // At least 100 requests must have reached the handler.
    assertTrue(hits[0] >= 100);
  }
}
