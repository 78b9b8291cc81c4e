package com.dorbevel;

import static com.dorbevel.client.webappassembler.ClientWindowsTest.freePort;
import static com.dorbevel.client.webappassembler.ClientWindowsTest.java;
import static com.dorbevel.client.webappassembler.ClientWindowsTest.write;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The transient name server that the server's ORB config names, started by TransientNameServerLauncher. */
public class TransientNameServerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void serverStartsTheNameServerOfItsOrbConfig() throws Exception {
    File config = tmp.getRoot();
    int port = freePort();
    write(config, "server.xml", "<application-server><global-application name=\"default\" path=\"application.xml\" />"
        + "<orb port=\"" + port + "\"><transient-name-server class=\"com.sun.corba.ee.impl.naming.cosnaming.TransientNameServer\" /></orb>"
        + "</application-server>");
    write(config, "application.xml", "<orion-application />");
    Process server = java(config, "com.dorbevel.server.ApplicationServer", "server.xml");
    try {
      long end = System.currentTimeMillis() + 60000;
      while (true) {
        String log = new String(Files.readAllBytes(new File(config, "out.log").toPath()));
        try {
          new Socket("localhost", port).close();
          if (log.contains("TransientNameServer"))
            break;
        } catch (java.net.ConnectException e) {
          // not yet
        }
        assertTrue(log, System.currentTimeMillis() < end && server.isAlive());
        Thread.sleep(300);
      }
    } finally {
      server.destroy();
      server.waitFor();
    }
  }
}
