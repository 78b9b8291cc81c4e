package ants.move.core;

import ants.move.ejb.BeanContainer;
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;
import javax.naming.Context;
import org.elvin.je4.Router;

/**
 * Test helper: the servers MOVE runs against, started once in this JVM on free ports: an Elvin
 * router, the beans (BeanContainer) and MOVEServer, over a copy of the shipped codebase whose
 * move.properties points at them.
 */
public class MoveServers {

  /** The copy of 020_core/codebase the servers and the applets use. */
  public static File codebase;

  public static synchronized File start() throws Exception {
    if (codebase != null) {
      return codebase;
    }
    BeanContainer.start();
    Path dir = Files.createTempDirectory("move");
    Path shipped = Paths.get("020_core/codebase");
    try (Stream<Path> files = Files.walk(shipped)) {
      for (Path f : (Iterable<Path>) files::iterator) {
        Files.copy(f, dir.resolve(shipped.relativize(f).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
    String bus = String.valueOf(freePort());
    new Thread(() -> {
      try {
        Router.main(new String[] {bus});
      } catch (Exception e) {
        e.printStackTrace();
      }
    }).start();
    for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
      try {
        new Socket("localhost", Integer.parseInt(bus)).close();
        break;
      } catch (Exception e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
      }
    }
    File file = dir.resolve("move.properties").toFile();
    Properties props = new Properties();
    try (FileInputStream in = new FileInputStream(file)) {
      props.load(in);
    }
    props.setProperty("ants.comm.port", bus);
    props.setProperty("ants.move.rmiport", String.valueOf(freePort()));
    props.setProperty(Context.INITIAL_CONTEXT_FACTORY, BeanContainer.class.getName());
    try (FileOutputStream out = new FileOutputStream(file)) {
      props.store(out, null);
    }
    MOVEServer.main(new String[] {dir.toString()});
    codebase = dir.toFile();
    return codebase;
  }

  /** Hosts an applet in a page of the codebase with the parameters given. */
  public static void host(Applet applet, Properties params) throws Exception {
    URL base = codebase.toURI().toURL();
    AppletContext context = (AppletContext) Proxy.newProxyInstance(null, new Class[] {AppletContext.class},
        (p, m, a) -> m.getName().equals("getImage") ? Toolkit.getDefaultToolkit().createImage((URL) a[0]) : null);
    applet.setStub((AppletStub) Proxy.newProxyInstance(null, new Class[] {AppletStub.class}, (p, m, a) -> {
      switch (m.getName()) {
        case "getParameter": return params.getProperty((String) a[0]);
        case "getAppletContext": return context;
        case "isActive": return Boolean.TRUE;
        case "appletResize": return null;
        default: return base;
      }
    }));
  }

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }
}
