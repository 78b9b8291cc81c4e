/*
 * Runs one in-process server for the whole class and tests it over plain HTTP. start() writes a
 * temporary web-app and configuration to disk, with a main site on port and a second site on
 * tunnelPort that both serve the same web-app, then runs ServerBootstrap. stop() shuts the
 * ApplicationServer instance down after the last test. Each test opens URL connections to those
 * ports and reads the bodies through read(), while postName() and post() build the POST requests.
 * The ports are static fields set in start(), so every test depends on that @BeforeClass method
 * having run first.
 */
package com.dorbevel.servlet;

import static com.dorbevel.server.ApplicationServerTest.freePort;
import static com.dorbevel.server.ApplicationServerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevel.ServerBootstrap;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ApplicationServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A web-app that maps *.xml to XSLServlet: a posted document is transformed by the stylesheet that
 * its xml-stylesheet instruction names, relative to the page's path in the web-app. It maps
 * /update to UpdateServlet, which sends the files of its root to a client that knows its token,
 * maps *.shtml to SSIServlet, *.cgi to CGIServlet and *.pl to PerlServlet, maps /tunnel/* to TunnelServlet, which passes
 * the request to a second web site that binds the web-app under /tunnel, allows directory browsing
 * and lets only administrators, logged in by FORM, under /secure/.
 */
public class ServletsTest
{
  static int port;
  static int tunnelPort;

  @BeforeClass
  public static void start() throws Exception
  {
    // Both ports are chosen before any configuration text is written, because the site files and
    // the tunnel's targetRoot embed them.
    port = freePort();
    tunnelPort = freePort();
    File root = Files.createTempDirectory("xsl").toFile();
    File config = new File(root, "config");
    new File(root, "app/WEB-INF").mkdirs();
    config.mkdirs();
    // The update servlet's root is root/files, beside the web-app rather than inside it. The
    // tunnel servlet's targetRoot is the second site on tunnelPort, and the FORM login uses
    // login.html as both its login page and its error page.
    write(new File(root, "app/WEB-INF/web.xml"), "<web-app><servlet><servlet-name>xsl</servlet-name>"
        + "<servlet-class>com.dorbevel.servlet.XSLServlet</servlet-class></servlet>"
        + "<servlet-mapping><servlet-name>xsl</servlet-name><url-pattern>*.xml</url-pattern></servlet-mapping>"
        + "<servlet><servlet-name>update</servlet-name><servlet-class>com.dorbevel.servlet.UpdateServlet</servlet-class>"
        + "<init-param><param-name>root</param-name><param-value>" + new File(root, "files") + "</param-value></init-param>"
        + "<init-param><param-name>authorizationToken</param-name><param-value>secret</param-value></init-param></servlet>"
        + "<servlet-mapping><servlet-name>update</servlet-name><url-pattern>/update</url-pattern></servlet-mapping>"
        + "<servlet><servlet-name>ssi</servlet-name><servlet-class>com.dorbevel.server.http.SSIServlet</servlet-class></servlet>"
        + "<servlet-mapping><servlet-name>ssi</servlet-name><url-pattern>*.shtml</url-pattern></servlet-mapping>"
        + "<servlet><servlet-name>cgi</servlet-name><servlet-class>com.dorbevel.server.http.CGIServlet</servlet-class>"
        + "<init-param><param-name>interpreter</param-name><param-value>/bin/sh</param-value></init-param></servlet>"
        + "<servlet-mapping><servlet-name>cgi</servlet-name><url-pattern>*.cgi</url-pattern></servlet-mapping>"
        + "<servlet><servlet-name>perl</servlet-name><servlet-class>com.dorbevel.server.http.PerlServlet</servlet-class></servlet>"
        + "<servlet-mapping><servlet-name>perl</servlet-name><url-pattern>*.pl</url-pattern></servlet-mapping>"
        + "<servlet><servlet-name>tunnel</servlet-name><servlet-class>com.dorbevel.server.http.TunnelServlet</servlet-class>"
        + "<init-param><param-name>targetRoot</param-name><param-value>http://localhost:" + tunnelPort + "/</param-value></init-param></servlet>"
        + "<servlet-mapping><servlet-name>tunnel</servlet-name><url-pattern>/tunnel/*</url-pattern></servlet-mapping>"
        + "<security-constraint><web-resource-collection><web-resource-name>secure</web-resource-name><url-pattern>/secure/*</url-pattern></web-resource-collection>"
        + "<auth-constraint><role-name>administrators</role-name></auth-constraint></security-constraint><login-config><auth-method>FORM</auth-method>"
        + "<form-login-config><form-login-page>/login.html</form-login-page><form-error-page>/login.html</form-error-page></form-login-config></login-config></web-app>");
    // The script reads one line of standard input as the body, then prints the method, the query
    // string and that body after a plain-text header, which the "POST x=1 name=Ann" checks rely
    // on.
    write(new File(root, "app/hello.cgi"), "read -r body; printf 'Content-Type: text/plain\\n\\n%s %s %s' \"$REQUEST_METHOD\" \"$QUERY_STRING\" \"$body\"");
    write(new File(root, "app/hello.pl"), "print \"Content-Type: text/plain\\n\\n$ENV{'REQUEST_METHOD'} $ENV{'QUERY_STRING'}\";");
    // Writes 100000 bytes to standard error before its answer, to fill the error pipe for the
    // timed test further down.
    write(new File(root, "app/noisy.cgi"), "yes x | head -c 100000 >&2; printf 'Content-Type: text/plain\\n\\ndone'");
    // Includes the same file once by virtual path and once by file path, then echoes a variable
    // and runs a command, so one request checks four directives; the newline in the expected
    // "ran\n" comes from echo.
    write(new File(root, "app/page.shtml"), "[<!--#include virtual=\"docs/b.txt\" -->|<!--#include file=\"docs/b.txt\" -->"
        + "|<!--#echo var=\"DOCUMENT_NAME\" -->|<!--#exec cmd=\"/bin/echo ran\" -->]");
    new File(root, "app/secure").mkdirs();
    // Lies under /secure, so the constraint in web.xml guards it, and it prints the auth type and
    // user that the servlet sees.
    write(new File(root, "app/secure/auth.shtml"), "<!--#echo var=\"AUTH_TYPE\" --> <!--#echo var=\"REMOTE_USER\" -->");
    // An unauthenticated request for a guarded page gets this body, which the login test reads as
    // "login".
    write(new File(root, "app/login.html"), "login");
    new File(root, "files").mkdirs();
    new File(root, "app/docs").mkdirs();
    write(new File(root, "app/docs/b.txt"), "b");
    // Turns on directory browsing, which the /docs/ listing test needs because docs has no welcome
    // file.
    write(new File(root, "app/WEB-INF/orion-web.xml"), "<orion-web-app directory-browsing=\"allow\" />");
    write(new File(root, "files/a.txt"), "new");
    write(new File(root, "app/upper.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:output method=\"text\" media-type=\"text/plain\" /><xsl:template match=\"/\">Hello, <xsl:value-of select=\"/greet/@name\" />!</xsl:template></xsl:stylesheet>");
    // Both web sites belong to the one default application; the principals file is copied from the
    // project's config/ directory.
    write(new File(config, "server.xml"), "<application-server><global-application name=\"default\" path=\"application.xml\" />"
        + "<web-site path=\"web-site.xml\" /><web-site path=\"tunnel-site.xml\" /></application-server>");
    Files.copy(new File("config/principals.xml").toPath(), new File(config, "principals.xml").toPath());
    // The web module path ../app names the app directory that sits beside config.
    write(new File(config, "application.xml"), "<orion-application><principals path=\"principals.xml\" /><web-module id=\"app\" path=\"../app\" /></orion-application>");
    write(new File(config, "web-site.xml"), "<web-site port=\"" + port + "\"><default-web-app application=\"default\" name=\"app\" /></web-site>");
    // The second site binds the same web-app both as its default and under /tunnel; the Perl test
    // calls the /tunnel binding directly.
    write(new File(config, "tunnel-site.xml"), "<web-site port=\"" + tunnelPort + "\"><default-web-app application=\"default\" name=\"app\" />"
        + "<web-app application=\"default\" name=\"app\" root=\"/tunnel\" /></web-site>");
    // The server runs in this JVM, so stop() can reach it through ApplicationServer.getInstance().
    new ServerBootstrap(new File(config, "server.xml").getPath(), false, -1, true, null, null).run();
  }

  @AfterClass
  public static void stop()
  {
    ApplicationServer.getInstance().shutdown("test done");
  }

  @Test
  public void transformsThePostedDocumentByItsStylesheet() throws Exception
  {
    // Posts twice with different names, and each answer must carry its own name, so a result
    // reused from the first post would fail on the second.
    for (String name : new String[] {"Ann", "Bob"})
    {
      HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/page.xml").openConnection();
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream())
      {
        // The href is relative, so upper.xsl is looked up beside /page.xml, at the web-app root.
        out.write(("<?xml version=\"1.0\"?><?xml-stylesheet type=\"text/xsl\" href=\"upper.xsl\"?><greet name=\"" + name + "\" />").getBytes("UTF-8"));
      }
      assertEquals("Hello, " + name + "!", read(connection));
      // text/plain comes from the media-type in the stylesheet's xsl:output element.
      assertEquals("text/plain", connection.getContentType());
    }
  }

  /** A page asked for without a body, as a browser does, gets the error page of its parse. */
  @Test
  public void pageRequestedWithoutABodyGetsTheParseErrorPage() throws Exception
  {
    assertTrue(read(new URL("http://localhost:" + port + "/page.xml").openConnection()).contains("Error parsing source XML for /page.xml"));
  }

  @Test
  public void updateSendsTheFilesOfItsRootToAClientWithItsToken() throws Exception
  {
    // A wrong token is refused with 403 before any file content is sent.
    assertEquals(403, post("wrong").getResponseCode());
    ZipInputStream zip = new ZipInputStream(post("secret").getInputStream());
    // The first zip entry holds one DataInput record per file: a UTF path, a boolean, a long, an
    // int length and that many bytes. An empty path ends the list, so a root that holds only a.txt
    // yields exactly one record.
    zip.getNextEntry();
    try (DataInputStream in = new DataInputStream(zip))
    {
      assertEquals("/a.txt", in.readUTF());
      assertFalse(in.readBoolean());
      in.readLong();
      byte[] content = new byte[in.readInt()];
      in.readFully(content);
      assertEquals("new", new String(content, "UTF-8"));
      assertEquals("", in.readUTF());
    }
  }

  @Test
  public void serverSideIncludesInsertFilesVariablesAndCommandOutput() throws Exception
  {
    assertEquals("[b|b|page.shtml|ran\n]", read(new URL("http://localhost:" + port + "/page.shtml").openConnection()));
  }

  @Test
  public void formLoginGivesTheUserAndItsAuthType() throws Exception
  {
    // Without a session, the first request gets the login page in place of the guarded page, along
    // with a session cookie.
    URLConnection page = new URL("http://localhost:" + port + "/secure/auth.shtml").openConnection();
    assertEquals("login", read(page));
    // Only the name=value part of Set-Cookie is sent back; attributes such as Path are dropped.
    String cookie = page.getHeaderField("Set-Cookie").split(";")[0];
    HttpURLConnection login = (HttpURLConnection) new URL("http://localhost:" + port + "/secure/j_security_check").openConnection();
    // Redirects are not followed, so the 302 that answers a good login can be checked.
    login.setInstanceFollowRedirects(false);
    login.setRequestProperty("Cookie", cookie);
    login.setDoOutput(true);
    try (OutputStream out = login.getOutputStream())
    {
      out.write("j_username=admin&j_password=admin".getBytes("UTF-8"));
    }
    assertEquals(302, login.getResponseCode());
    // With the same session cookie, the guarded page now shows the auth type and the user name.
    page = new URL("http://localhost:" + port + "/secure/auth.shtml").openConnection();
    page.setRequestProperty("Cookie", cookie);
    assertEquals("FORM admin", read(page));
  }

  @Test
  public void cgiScriptGetsTheQueryAndThePostedBody() throws Exception
  {
    // The query string reaches the script as QUERY_STRING and the posted body arrives on its
    // standard input.
    assertEquals("POST x=1 name=Ann", postName("/hello.cgi?x=1"));
  }

  /** A script that writes more to its error stream than a pipe holds still answers. */
  @Test(timeout = 10000)
  public void cgiScriptThatWritesMuchToItsErrorStreamStillAnswers() throws Exception
  {
    // Only the start of the body is checked; the timeout turns a server that blocks on the full
    // error pipe into a failure.
    assertTrue(read(new URL("http://localhost:" + port + "/noisy.cgi").openConnection()).startsWith("done"));
  }

  /** The script is found under the web-app's root also where the web-app is bound under a path. */
  @Test(timeout = 10000)
  public void perlScriptRunsInAWebAppBoundUnderAPath() throws Exception
  {
    // Requests the /tunnel binding on the second site directly, with no forwarding involved.
    assertEquals("GET x=1", read(new URL("http://localhost:" + tunnelPort + "/tunnel/hello.pl?x=1").openConnection()));
  }

  @Test(timeout = 10000)
  public void tunnelPassesARequestToAnotherSiteAndItsAnswerBack() throws Exception
  {
    // Goes through the main site's tunnel servlet, so both a static file and a CGI POST must come
    // back unchanged from the second site.
    assertEquals("b", read(new URL("http://localhost:" + port + "/tunnel/docs/b.txt").openConnection()));
    assertEquals("POST x=1 name=Ann", postName("/tunnel/hello.cgi?x=1"));
  }

  /**
   * Posts the form body name=Ann to path on the main site and returns the answer as text.
   */
  static String postName(String path) throws Exception
  {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream())
    {
      out.write("name=Ann".getBytes("UTF-8"));
    }
    return read(connection);
  }

  @Test
  public void directoryWithoutWelcomeFileIsListedWhereBrowsingIsAllowed() throws Exception
  {
    assertTrue(read(new URL("http://localhost:" + port + "/docs/").openConnection()).contains("b.txt"));
  }

  /**
   * Sets only the method and the Authorization-Token header; the request goes out when the caller
   * asks for the response code or stream.
   */
  static HttpURLConnection post(String token) throws Exception
  {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/update").openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Authorization-Token", token);
    return connection;
  }

  /**
   * Asking for the input stream also sends a pending request; the bytes from IOUtils.getContent
   * are decoded as UTF-8 and the stream is closed afterwards.
   */
  static String read(URLConnection connection) throws Exception
  {
    try (InputStream in = connection.getInputStream())
    {
      return new String(IOUtils.getContent(in), "UTF-8");
    }
  }
}
