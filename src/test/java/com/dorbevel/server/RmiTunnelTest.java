/*
 * Starts one application server for the class from a temporary copy of the config directory,
 * patched so it runs an RMI server and a web site whose default web-app maps the RMI tunnel
 * servlet at /servlet/rmi. The lookup test then reaches JNDI through an http: provider URL. It
 * depends on the static sitePort that start sets, so start must run before it, and stop shuts the
 * singleton server down after every test. The two header tests run TunnelInputStream over
 * in-memory streams and use no server.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;

import com.dorbevel.ServerBootstrap;
import com.dorbevel.TunnelInputStream;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Remote JNDI over HTTP: a web-app maps /servlet/rmi, where the client looks for the tunnel, to
 * RMIHttpTunnelServlet, and a client with an http: provider URL talks to the RMI server through it.
 */
public class RmiTunnelTest
{
  /**
   * Web site port chosen in start; the lookup test gives the client only this port, never the RMI
   * one.
   */
  static int sitePort;

  @BeforeClass
  public static void start() throws Exception
  {
    int rmiPort;
    // Both sockets stay open together so the system hands out two different free ports; they close
    // at the end of the block so the server can bind them.
    try (ServerSocket socket = new ServerSocket(0); ServerSocket other = new ServerSocket(0))
    {
      sitePort = socket.getLocalPort();
      rmiPort = other.getLocalPort();
    }
    File root = Files.createTempDirectory("tunnel").toFile();
    File config = new File(root, "config");
    ApplicationServerTest.copy(Paths.get("config"), config.toPath());
    // The tunnel web module is a bare directory whose only file is this deployment descriptor.
    new File(root, "tunnel/WEB-INF").mkdirs();
    ApplicationServerTest.write(new File(root, "tunnel/WEB-INF/web.xml"), "<web-app><servlet><servlet-name>rmi</servlet-name>"
        + "<servlet-class>com.dorbevel.server.rmi.RMIHttpTunnelServlet</servlet-class></servlet>"
        + "<servlet-mapping><servlet-name>rmi</servlet-name><url-pattern>/servlet/rmi</url-pattern></servlet-mapping></web-app>");
    // server.xml declares no application besides the global one, which is why the lookup test
    // expects an empty list of application names.
    ApplicationServerTest.write(new File(config, "server.xml"), "<application-server><global-application name=\"default\" path=\"application.xml\" />"
        + "<rmi-config path=\"rmi.xml\" /><web-site path=\"web-site.xml\" /></application-server>");
    ApplicationServerTest.write(new File(config, "rmi.xml"), "<rmi-server host=\"localhost\" port=\"" + rmiPort + "\" />");
    String application = new String(Files.readAllBytes(new File(config, "application.xml").toPath()), "UTF-8");
    // Declares the tunnel module in the global application by inserting it just before the
    // principals element; if the text "<principals" is absent, replace changes nothing and the
    // module is not declared.
    ApplicationServerTest.write(new File(config, "application.xml"), application.replace("<principals", "<web-module id=\"tunnel\" path=\"../tunnel\" /><principals"));
    // The tunnel module becomes the site's default web-app, so its /servlet/rmi mapping is served
    // from the site root.
    ApplicationServerTest.write(new File(config, "web-site.xml"), "<web-site port=\"" + sitePort + "\"><default-web-app application=\"default\" name=\"tunnel\" /></web-site>");
    new ServerBootstrap(new File(config, "server.xml").getPath(), false, -1, true, null, null).run();
  }

  @AfterClass
  public static void stop()
  {
    ApplicationServer.getInstance().shutdown("test done");
  }

  @Test
  public void remoteLookupGoesThroughTheHttpTunnel() throws Exception
  {
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, RMIInitialContextFactory.class.getName());
    env.put(Context.PROVIDER_URL, "http:ormi://localhost:" + sitePort);
    env.put(Context.SECURITY_PRINCIPAL, "admin");
    env.put(Context.SECURITY_CREDENTIALS, "admin");
    env.put("dedicated.connection", "true");
    ApplicationServerAdministrator administrator = (ApplicationServerAdministrator) new InitialContext(env).lookup("java:comp/ServerAdministrator");
    assertEquals(Arrays.asList(), administrator.getApplicationNames());
  }

  /** The tunnel header is found even where it comes in two reads after 2048 bytes of headers. */
  @Test
  public void tunnelHeaderSplitAcrossReadsAfterLongHeadersIsFound() throws Exception
  {
    // 2100 padding characters push the end of the headers past 2048 bytes, and the first stream
    // stops inside the name Tunnel-Mode, which is only whole once the second read is joined to it.
    String head = "HTTP/1.1 200 OK\r\nX-Padding: " + String.join("", Collections.nCopies(2100, "x")) + "\r\nTunnel-Mo";
    SequenceInputStream reply = new SequenceInputStream(new ByteArrayInputStream(head.getBytes("ISO-8859-1")),
        new ByteArrayInputStream("de: on\r\n\r\nbody".getBytes("ISO-8859-1")));
    // Reading 'b' shows that every header byte and the blank line were consumed, and that the
    // first byte handed out is the body's.
    assertEquals('b', new TunnelInputStream(reply, null).read());
  }

  /** The blank line that ends the headers is found where it comes in a read of its own. */
  @Test
  public void blankLineInItsOwnReadEndsTheHeaders() throws Exception
  {
    // The first stream ends right after the last header line, so the CRLF that ends the headers
    // arrives on its own at the start of the second read.
    SequenceInputStream reply = new SequenceInputStream(new ByteArrayInputStream("HTTP/1.1 200 OK\r\nTunnel-Mode: on\r\n".getBytes("ISO-8859-1")),
        new ByteArrayInputStream("\r\nbody".getBytes("ISO-8859-1")));
    assertEquals('b', new TunnelInputStream(reply, null).read());
  }
}
