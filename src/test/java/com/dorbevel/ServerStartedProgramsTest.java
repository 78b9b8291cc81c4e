/*
 * Runs the application server as a child process over a config written to a temporary folder and
 * polls its out.log until a program the server should start itself shows up, failing after 60 s or
 * if the process ends; each server is destroyed and awaited in finally. Two further tests check
 * that DerCodec keeps a non-ASCII name and unwraps a token over 127 bytes, and one runs
 * GraphWalker over a final class linked to its own kind.
 */
package com.dorbevel;

import static com.dorbevel.client.webappassembler.ClientWindowsTest.freePort;
import static com.dorbevel.client.webappassembler.ClientWindowsTest.java;
import static com.dorbevel.client.webappassembler.ClientWindowsTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the server starts itself: the transient name server of its ORB config
 * (TransientNameServerLauncher) and the application clients set to auto-start (ClientApplication).
 */
public class ServerStartedProgramsTest {
  /**
   * Each test gets a fresh temporary folder, deleted afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void serverStartsTheNameServerOfItsOrbConfig() throws Exception {
    File config = tmp.getRoot();
    // This port is given to the ORB in server.xml and then probed until it accepts a connection.
    int port = freePort();
    write(config, "server.xml", "<application-server><global-application name=\"default\" path=\"application.xml\" />"
        + "<orb port=\"" + port + "\"><transient-name-server class=\"com.sun.corba.ee.impl.naming.cosnaming.TransientNameServer\" /></orb>"
        + "</application-server>");
    write(config, "application.xml", "<orion-application />");
    Process server = java(config, "com.dorbevel.server.ApplicationServer", "server.xml");
    try {
      long end = System.currentTimeMillis() + 60000;
      // Ready only when the port accepts a connection and the log names TransientNameServer;
      // ConnectException means nothing is listening yet.
      while (true) {
        String log = new String(Files.readAllBytes(new File(config, "out.log").toPath()));
        try {
          new Socket("localhost", port).close();
          if (log.contains("TransientNameServer"))
            break;
        } catch (java.net.ConnectException e) {
          // not yet
        }
        // Checked on every pass, so a server that exits or stays silent past the deadline fails
        // with its log as the message.
        assertTrue(log, System.currentTimeMillis() < end && server.isAlive());
        Thread.sleep(300);
      }
    } finally {
      server.destroy();
      server.waitFor();
    }
  }

  @Test
  public void clientModuleSetToAutoStartRunsItsMainClassWithItsEnvironment() throws Exception {
    File config = tmp.newFolder("config");
    File client = tmp.newFolder("client");
    File classes = tmp.newFolder("classes");
    // Compiles HelloClient into classes with annotation processing off; JavaCompiler.run returns 0
    // on success.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d", classes.getPath(),
        "examples/client/src/exampleclient/HelloClient.java"));
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "exampleclient.HelloClient");
    // The jar carries the Main-Class manifest entry and the client descriptor; the client folder
    // acts as the application, with META-INF/application.xml copied beside it.
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(client, "example-client.jar")), manifest)) {
      jar.putNextEntry(new JarEntry("exampleclient/HelloClient.class"));
      jar.write(Files.readAllBytes(new File(classes, "exampleclient/HelloClient.class").toPath()));
      jar.putNextEntry(new JarEntry("META-INF/application-client.xml"));
      jar.write(Files.readAllBytes(Paths.get("examples/client/example-client/META-INF/application-client.xml")));
    }
    File meta = new File(client, "META-INF");
    meta.mkdir();
    Files.copy(Paths.get("examples/client/META-INF/application.xml"), new File(meta, "application.xml").toPath());
    // auto-start="true" is what makes the server run the client module, here as user admin.
    write(meta, "orion-application.xml", "<orion-application><client-module path=\"example-client.jar\" auto-start=\"true\" user=\"admin\" /></orion-application>");
    write(config, "server.xml", "<application-server><global-application name=\"default\" path=\"application.xml\" />"
        + "<application name=\"client\" path=\"../client\" /></application-server>");
    // The principals path is absolute so it resolves whatever the server's working directory is.
    write(config, "application.xml", "<orion-application><principals path=\"" + new File("config/principals.xml").getAbsolutePath() + "\" /></orion-application>");
    Process server = java(config, "com.dorbevel.server.ApplicationServer", "server.xml");
    try {
      long end = System.currentTimeMillis() + 60000;
      String log;
      // Waits for the line HelloClient prints, rereading the log every 300 ms.
      while (!(log = new String(Files.readAllBytes(new File(config, "out.log").toPath()))).contains("Hello from the application client")) {
        assertTrue(log, System.currentTimeMillis() < end && server.isAlive());
        Thread.sleep(300);
      }
    } finally {
      server.destroy();
      server.waitFor();
    }
  }

  /** The target name the server puts in its IORs is the application's name in UTF-8, read back whole. */
  @Test
  public void iorTargetNameKeepsANonAsciiApplicationName() throws Exception {
    // é takes two bytes in UTF-8, so the encoded length must count bytes for the name to come back
    // whole.
    byte[] token = DerCodec.encodeString(new byte[] {6, 1}, "caf\u00e9");
    assertEquals("caf\u00e9", DerCodec.decodeString(token).decode("utf-8"));
  }

  /** A client's authentication token longer than 127 bytes gives the server back the body that was wrapped. */
  @Test
  public void longAuthenticationTokenUnwrapsToItsBody() throws Exception {
    // 200 bytes exceeds 127, so the DER length of the wrapped token needs the long form.
    byte[] body = new byte[200];
    body[0] = 1;
    assertArrayEquals(body, DerCodec.unwrapOid(null, DerCodec.wrapWithOid(new byte[] {6, 1}, body)));
  }

  /**
   * Final, serializable and holding a field of its own type, so the walker meets the same class
   * again while walking.
   */
  static final class Node implements java.io.Serializable { Node next; }

  /** An IIOP reply is walked for CORBA references, also through a final class that links to its own kind. */
  @Test
  public void replyWalkTakesAFinalClassWithAFieldOfItsOwnType() throws Exception {
    Node node = new Node();
    node.next = new Node();
    // The listener registers every class and traverses every field, so the walk follows next into
    // the second Node; traverse only has to return without throwing.
    new GraphWalker(new GraphListener() {
      public boolean shouldRegister(ClassInfoCache cache, ClassInfo info) { return true; }
      public boolean shouldTraverse(FieldNode field, Object parent, Object value, int index) { return true; }
    }, true, false).traverse(node);
  }
}
