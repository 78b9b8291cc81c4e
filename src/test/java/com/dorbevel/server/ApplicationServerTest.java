/*
 * Integration tests that run one server instance in this JVM for the whole class and check it over
 * real HTTP, plus some direct checks of archive, access-mask, binding and log-format parsing.
 * start copies the default web app, the example web app and config into a temp directory, rewrites
 * the config files to name them and the chosen port, and boots the server. stop shuts it down and
 * waits until the port refuses connections. Tests reach the server through get, which returns an
 * unconnected connection so headers can still be set, and read, which sends the request and
 * decodes the body. Some tests write new JSP pages into the copied web app, which the running
 * server then serves.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevel.AccessMaskList;
import com.dorbevel.FormattedAccessLog;
import com.dorbevel.ServerBootstrap;
import com.dorbevel.WebAppRef;
import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.gui.server.http.HttpApplicationInteractor;
import com.dorbevel.gui.server.http.HttpSessionPanel;
import com.dorbevel.gui.server.http.HttpSiteInteractor;
import com.dorbevel.io.IOUtils;
import com.dorbevel.zip.MemoryArchive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Starts the server on a free port with the default web site, serving default-web-app and, under
 * /web, the example web-app of examples/web (copies, as the server writes its deployment files
 * beside them), and the users of config/principals.xml.
 */
public class ApplicationServerTest
{
  /**
   * Port of the web site, picked before boot and written into web-site.xml; get builds every URL
   * on it.
   */
  static int port;
  /**
   * Temp directory holding the copies the server runs from; tests add JSP pages under root/web,
   * and the access-log test writes beside them.
   */
  static File root;

  @BeforeClass
  public static void start() throws Exception
  {
    port = freePort();
    root = Files.createTempDirectory("server").toFile();
    copy(Paths.get("default-web-app"), new File(root, "default-web-app").toPath());
    copy(Paths.get("examples/web"), new File(root, "web").toPath());
    File config = new File(root, "config");
    copy(Paths.get("config"), config.toPath());
    // a second administrator, whose password has a letter beyond ASCII
    File principals = new File(config, "principals.xml");
    // Appends the user by replacing the closing users tag. The file is read and written back as
    // UTF-8, so the XML parser reads the password's ä back as one character.
    write(principals, new String(Files.readAllBytes(principals.toPath()), "UTF-8").replace("</users>",
        "<user username=\"anna\" password=\"p\u00e4ss\"><group-membership group=\"administrators\" /></user></users>"));
    // server.xml names the three files written next; their paths resolve against the config
    // directory, so ../web is the copied example.
    write(new File(config, "server.xml"), "<application-server><global-application name=\"default\" path=\"application.xml\" />"
        + "<global-web-app-config path=\"global-web-application.xml\" /><web-site path=\"web-site.xml\" /></application-server>");
    write(new File(config, "application.xml"), "<orion-application><principals path=\"principals.xml\" />"
        + "<web-module id=\"defaultWebApp\" path=\"../default-web-app\" /><web-module id=\"webExample\" path=\"../web\" /></orion-application>");
    // The default web app answers at the site root and webExample at /web, which is why example
    // pages are requested under /web.
    write(new File(config, "web-site.xml"), "<web-site port=\"" + port + "\"><default-web-app application=\"default\" name=\"defaultWebApp\" />"
        + "<web-app application=\"default\" name=\"webExample\" root=\"/web\" /></web-site>");
    new ServerBootstrap(new File(config, "server.xml").getPath(), false, -1, true, null, null).run();
    // Fails the whole class early if booting did not leave the server started.
    assertTrue(ApplicationServer.isStarted());
  }

  @AfterClass
  public static void stop() throws Exception
  {
    ApplicationServer.getInstance().shutdown("test done");
    // Polls up to 50 times with a 100 ms pause, about five seconds; a successful connect means the
    // site still listens, a refused one ends the wait.
    for (int i = 0; i < 50; i++)
    {
      try
      {
        new Socket("localhost", port).close();
        Thread.sleep(100);
      }
      catch (ConnectException e)
      {
        return;
      }
    }
    throw new AssertionError("the site still listens after shutdown");
  }

  @Test
  public void servesFilesOfTheDefaultSite() throws Exception
  {
    // get does not connect; getResponseCode is what sends the request.
    HttpURLConnection connection = get("/index.html", null);
    assertEquals(200, connection.getResponseCode());
    assertEquals("text/html", connection.getContentType());
    // Compared with the source file decoded the same way read decodes it, with the platform
    // charset.
    assertEquals(new String(Files.readAllBytes(Paths.get("default-web-app/index.html"))), read(connection));
    assertEquals(404, get("/missing.html", null).getResponseCode());
  }

  /** A file read from a URL that is no file, as a descriptor or a schema may be, is closed after it. */
  @Test
  public void readingAUrlClosesItsStream() throws Exception
  {
    boolean[] closed = {false};
    // A URL with its own handler, so the made-up test: scheme needs no registered protocol; its
    // stream holds three zero bytes and its close sets the flag.
    URL url = new URL(null, "test:x", new java.net.URLStreamHandler() {
      protected java.net.URLConnection openConnection(URL u) {
        return new java.net.URLConnection(u) {
          public void connect() {}
          public InputStream getInputStream() { return new java.io.ByteArrayInputStream(new byte[3]) { public void close() { closed[0] = true; } }; }
        };
      }
    });
    // readUrlBytes must return all three bytes and must also have closed the stream.
    assertEquals(3, IOUtils.readUrlBytes(url).length);
    assertTrue(closed[0]);
  }

  @Test
  public void servletSeesParametersHeadersCookiesAndTheFilter() throws Exception
  {
    // The query asks the servlet to include /notfound.html, and the cookie argument sends
    // visitor=Bo.
    HttpURLConnection connection = get("/web/hello?name=Ann&include=/notfound.html", "visitor=Bo");
    // Still allowed because the connection is not opened until read.
    connection.setRequestProperty("User-Agent", "tester");
    String page = read(connection);
    assertEquals("filtered", connection.getHeaderField("X-Example"));
    // Expected order: greeting from the name parameter, the filter's stamp, the User-Agent header,
    // then the cookie value.
    assertTrue(page, page.startsWith("Hello, Ann!\nstamp: filtered\nagent: tester\nvisitor: Bo\n"));
    // Text of the included page.
    assertTrue(page, page.contains("Not here"));
  }

  @Test
  public void jspPageUsesItsTagAndCountsVisitsInTheSession() throws Exception
  {
    assertTrue(read(get("/web/?name=Cy", null)).contains("Greetings, Cy!"));
    HttpURLConnection first = get("/web/counter.jsp", null);
    assertTrue(read(first).contains("Visits in this session: 1"));
    // The part before the first semicolon is name=value, exactly what a Cookie header takes back.
    String cookie = first.getHeaderField("Set-Cookie").split(";")[0];
    // Sending that cookie back keeps the same session, so the count rises to 2.
    assertTrue(read(get("/web/counter.jsp", cookie)).contains("Visits in this session: 2"));
  }

  /** The console's session table shows the value a user typed into its cell. */
  @Test
  public void sessionTableShowsTheValueEditedInItsCell() throws Exception
  {
    HttpURLConnection visit = get("/web/counter.jsp", null);
    read(visit);
    // The session id is the value after '=' in that pair, e.g. JSESSIONID=abc gives abc.
    String id = visit.getHeaderField("Set-Cookie").split(";")[0].split("=")[1];
    // Goes through the console's interactors to the first site and its /web application, the path
    // the GUI takes.
    HttpSiteInteractor site = (HttpSiteInteractor) new ApplicationServerInteractor(ApplicationServer.getInstance().getServerAdministrator()).getHttpServer().getSites().get(0);
    HttpSessionPanel panel = new HttpSessionPanel((HttpApplicationInteractor) site.getApplications(null).get("/web"), id);
    // The table is reached by its position in the panel's component tree, so changing the panel's
    // layout breaks this line.
    JTable table = (JTable) ((JScrollPane) ((JPanel) panel.getComponent(5)).getComponent(0)).getViewport().getView();
    table.setValueAt("7", 0, 1);
    // The typed text "7" must come back as the number 7, not as a string.
    assertEquals(7, table.getValueAt(0, 1));
  }

  @Test
  public void pagesWriteTheSessionIntoTheirLinksUnlessItCameByCookie() throws Exception
  {
    // The page prints the attribute left by the previous request, then sets it, then prints its
    // own link passed through encodeURL.
    write(new File(root, "web/next.jsp"), "<%= session.getAttribute(\"seen\") %> <% session.setAttribute(\"seen\", \"yes\"); %><%= response.encodeURL(\"next.jsp\") %>");
    // The first request carries no session, so the attribute prints as null and the link gets a
    // ;jsessionid= suffix.
    String[] first = read(get("/web/next.jsp", null)).trim().split(" ");
    assertEquals("null", first[0]);
    assertTrue(first[1], first[1].startsWith("next.jsp;jsessionid="));
    // Following the rewritten link finds the same session; since the id came in the URL, the link
    // is rewritten again.
    assertEquals("yes " + first[1], read(get("/web/" + first[1], null)).trim());
    // With the id sent as a JSESSIONID cookie instead, encodeURL leaves the link bare.
    assertEquals("yes next.jsp", read(get("/web/next.jsp", "JSESSIONID=" + first[1].split("=")[1])).trim());
  }

  /** A character beyond 16 bits is written by a buffered UTF-8 page as one four-byte sequence. */
  @Test
  public void utf8PageWritesACharacterBeyondSixteenBitsWhole() throws Exception
  {
    // The escaped surrogate pair sits in the page's Java expression, so the file stays ASCII; the
    // 8 kB buffer makes the page write through a buffer.
    write(new File(root, "web/smile.jsp"), "<%@ page contentType=\"text/html; charset=UTF-8\" buffer=\"8kb\" %>[<%= \"\\uD83D\\uDE00\" %>]");
    // Expected are the four UTF-8 bytes of the single character; surrogates encoded one by one
    // would not match.
    assertArrayEquals("[\uD83D\uDE00]".getBytes("UTF-8"), IOUtils.getContent(get("/web/smile.jsp", null).getInputStream()));
  }

  @Test
  public void bodyThatGrowsWhenGzippedIsSentWhole() throws Exception
  {
    // The page writes 8191 bytes from a Random seeded with 1; random data does not compress, so
    // the gzipped body is larger than the plain one.
    write(new File(root, "web/noise.jsp"), "<% byte[] b = new byte[8191]; new java.util.Random(1).nextBytes(b); response.getOutputStream().write(b); %>");
    HttpURLConnection connection = get("/web/noise.jsp", null);
    // Set before the request is sent, so the server may gzip its reply.
    connection.setRequestProperty("Accept-Encoding", "gzip");
    byte[] noise = new byte[8191];
    new Random(1).nextBytes(noise);
    // The same seed yields the same bytes, which must come back whole after un-gzipping.
    assertArrayEquals(noise, IOUtils.getContent(new GZIPInputStream(connection.getInputStream())));
  }

  /** A module stored inside an EAR is read where it lies in the EAR's bytes. */
  @Test
  public void archiveAtAnOffsetOfItsBufferFindsItsEntries() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Seven leading bytes put the ZIP data at offset 7; the archive is then given offset 7 and
    // length data.length - 7.
    bytes.write(new byte[7]);
    try (ZipOutputStream war = new ZipOutputStream(bytes))
    {
      war.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
      war.write("<web-app />".getBytes("UTF-8"));
    }
    byte[] data = bytes.toByteArray();
    MemoryArchive archive = new MemoryArchive(data, 7, data.length - 7, "hello.war");
    assertEquals("<web-app />", new String(archive.readEntry("WEB-INF/web.xml").toByteArray(), "UTF-8"));
  }

  /** Entry times are compared with earlier ones to tell whether a module changed. */
  @Test
  public void archiveEntryKeepsTheTimeItWasStoredWith() throws Exception
  {
    // The seconds are even, since a ZIP entry's DOS time keeps two-second steps and an odd second
    // would not round-trip.
    long time = new GregorianCalendar(2020, 0, 2, 3, 4, 6).getTimeInMillis();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream jar = new ZipOutputStream(bytes))
    {
      ZipEntry entry = new ZipEntry("META-INF/ejb-jar.xml");
      entry.setTime(time);
      jar.putNextEntry(entry);
    }
    byte[] data = bytes.toByteArray();
    assertEquals(time, new MemoryArchive(data, 0, data.length, "hello.jar").getEntryTime("META-INF/ejb-jar.xml"));
  }

  @Test
  public void ipAccessRuleMatchesItsWholeSubnet() throws Exception
  {
    Element mask = parse("<access-mask default=\"deny\"><ip-access mode=\"allow\" ip=\"127.0.0.1\" netmask=\"255.0.0.0\" /></access-mask>");
    assertTrue(AccessMaskList.parse(mask).isAddressAllowed(InetAddress.getByName("127.0.0.2")));
  }

  @Test
  public void webAppBindingKeepsItsMaxInactivityTimeThroughASave() throws Exception
  {
    WebAppRef ref = new WebAppRef(parse("<web-app application=\"default\" name=\"webExample\" root=\"/web\" max-inactivity-time=\"30\" />"), false);
    StringWriter saved = new StringWriter();
    ref.writeXml(new PrintWriter(saved), "");
    // The attribute gives minutes; after writing and reparsing, the binding reports 30 minutes as
    // 1,800,000 milliseconds.
    assertEquals(30 * 60 * 1000, new WebAppRef(parse(saved.toString()), false).getMaxInactivityTime());
  }

  @Test
  public void missingServletGetsTheErrorPage() throws Exception
  {
    HttpURLConnection connection = get("/web/nothing", null);
    assertEquals(404, connection.getResponseCode());
    // The server names the error page it served in Content-Location.
    assertEquals("http://localhost:" + port + "/web/notfound.html", connection.getHeaderField("Content-Location"));
    // A 404 body comes from getErrorStream, since getInputStream throws for error codes.
    assertTrue(new String(IOUtils.getContent(connection.getErrorStream())).contains("Not here"));
  }

  @Test
  public void protectedPageAsksForAnAdministrator() throws Exception
  {
    // Without credentials the site answers 401; a fresh connection follows because headers cannot
    // be set once a request has been sent.
    assertEquals(401, get("/web/admin/", null).getResponseCode());
    HttpURLConnection connection = get("/web/admin/", null);
    connection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("admin:admin".getBytes()));
    assertTrue(read(connection).contains("Signed in as admin"));
  }

  public static Element parse(String xml) throws Exception
  {
    // Parses the text and returns its root element, the form the configuration classes' parse
    // methods take.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
  }

  @Test
  public void basicLoginTakesAPasswordWithAnAccentedLetter() throws Exception
  {
    HttpURLConnection connection = get("/web/admin/", null);
    // Encoded as ISO-8859-1, the ä is one byte in the header and must match the ä parsed from the
    // UTF-8 principals file.
    connection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("anna:p\u00e4ss".getBytes("ISO-8859-1")));
    assertTrue(read(connection).contains("Signed in as anna"));
  }

  static HttpURLConnection get(String path, String cookie) throws Exception
  {
    // Opens the connection object without connecting, so callers can still set request headers.
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    if (cookie != null)
      connection.setRequestProperty("Cookie", cookie);
    return connection;
  }

  static String read(HttpURLConnection connection) throws Exception
  {
    try (InputStream in = connection.getInputStream())
    {
      // Decodes with the platform charset; the stream is closed after reading.
      return new String(IOUtils.getContent(in));
    }
  }

  public static int freePort() throws Exception
  {
    // Port 0 lets the system pick a free port; the socket is closed before returning so the server
    // can bind it.
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  public static void write(File file, String text) throws Exception
  {
    try (FileOutputStream out = new FileOutputStream(file))
    {
      // Always UTF-8, and any existing file is overwritten.
      out.write(text.getBytes("UTF-8"));
    }
  }

  public static void copy(Path from, Path to) throws Exception
  {
    try (Stream<Path> paths = Files.walk(from))
    {
      for (Path path : (Iterable<Path>) paths::iterator)
      {
        // Each walked path is made relative to from and resolved under to; from itself is walked
        // first and maps onto to, and walk lists a directory before its contents, so parents exist
        // before files are copied.
        Path target = to.resolve(from.relativize(path).toString());
        if (Files.isDirectory(path))
          Files.createDirectories(target);
        else
          Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** An access-log format with two directives side by side is read as two. */
  @Test
  public void accessLogFormatTakesTwoDirectivesSideBySide() throws Exception
  {
    // The format is parsed at construction, so the test passes when the constructor throws
    // nothing.
    new FormattedAccessLog(new File(root, "access.log").getPath(), 0, "$ip$status", false, null);
  }
}
