/*
 * Starts, once per JVM, the servers the MOVE tests run against and gives out their shared state.
 * start copies the shipped codebase to a temporary folder, runs an Elvin router on a free port in
 * a thread, and rewrites move.properties with that port and a fresh RMI port; startServer then
 * seeds an H2 database, launches the application server as a process and waits until the builder's
 * RMI id resolves. beans opens a naming context on that server, and host attaches an applet to the
 * codebase through proxy stubs. start must run first, since beans, host and database read fields
 * it sets.
 */
package ants.move.core;

import static com.dorbevel.server.ApplicationServerTest.copy;
import static com.dorbevel.server.ApplicationServerTest.write;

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
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;
import java.util.stream.Stream;
import javax.naming.Context;
import javax.naming.InitialContext;
import org.elvin.je4.Router;

/**
 * Test helper: the servers MOVE runs against, started once on free ports: an Elvin router in this
 * JVM, and the application server as a process, with the MOVE application of 023_ejb/app, whose
 * beans keep a fresh H2 database made from 023_ejb/sql and which starts MOVEServer over a copy of
 * the shipped codebase whose move.properties points at them.
 */
public class MoveServers {

  /** The copy of 020_core/codebase the servers and the applets use. */
  public static File codebase;

  /**
   * Port written into the server's rmi.xml by startServer and used by beans for its provider URL.
   */
  static int rmiPort;

  /**
   * Synchronized so concurrent callers share one start; codebase is assigned only after the server
   * is up, so a start that throws leaves it null and the next call tries again.
   */
  public static synchronized File start() throws Exception {
    if (codebase != null) {
      return codebase;
    }
    Path dir = Files.createTempDirectory("move");
    Path shipped = Paths.get("020_core/codebase");
    try (Stream<Path> files = Files.walk(shipped)) {
      // Files.walk lists a directory before its contents, so Files.copy creates each folder before
      // the files copied into it.
      for (Path f : (Iterable<Path>) files::iterator) {
        Files.copy(f, dir.resolve(shipped.relativize(f).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
    String bus = String.valueOf(freePort());
    // The router runs on its own thread so start can go on and probe its port.
    new Thread(() -> {
      try {
        Router.main(new String[] {bus});
      } catch (Exception e) {
        e.printStackTrace();
      }
    }).start();
    // Tries a connection every 100 ms; after 10 s the last connection failure is rethrown.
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
    try (FileOutputStream out = new FileOutputStream(file)) {
      props.store(out, null);
    }
    // Constants is initialised from the copied folder before startServer, whose wait resolves
    // Constants.getMoveBuilderRMIId.
    Constants.init(dir.toString());
    startServer(dir);
    codebase = dir.toFile();
    return codebase;
  }

  /** The URL of the MOVE application's H2 database, in the server's folder. */
  public static String database;

  static void startServer(Path codebase) throws Exception {
    File root = Files.createTempDirectory("moveserver").toFile();
    copy(Paths.get("023_ejb/app"), new File(root, "move").toPath());
    File sources = new File(root, "move/META-INF/data-sources.xml");
    // Moves the H2 URL from the home folder into this run's temporary root, giving each run a
    // fresh database.
    replace(sources, "jdbc:h2:~/move", "jdbc:h2:" + root + "/move");
    String xml = new String(Files.readAllBytes(sources.toPath()), "UTF-8");
    // Cuts the URL from "jdbc:h2:" up to the next double quote, e.g. url="jdbc:h2:/tmp/x/move"
    // gives jdbc:h2:/tmp/x/move.
    database = xml.substring(xml.indexOf("jdbc:h2:"), xml.indexOf('"', xml.indexOf("jdbc:h2:")));
    // Connecting creates the H2 file database; the schema runs before the data, both from paths
    // relative to the working directory.
    try (Connection c = DriverManager.getConnection(database, "test", "test");
        Statement s = c.createStatement()) {
      for (String file : new String[] {"schema.sql", "data.sql"}) {
        s.execute("RUNSCRIPT FROM '023_ejb/sql/" + file + "'");
      }
    }
    // The application descriptor's codebase path is replaced with the temporary copy that holds
    // the rewritten ports.
    replace(new File(root, "move/META-INF/orion-application.xml"), "\"020_core/codebase\"", "\"" + codebase + "\"");
    File config = new File(root, "config");
    copy(Paths.get("config"), config.toPath());
    rmiPort = freePort();
    write(new File(config, "rmi.xml"), "<rmi-server host=\"localhost\" port=\"" + rmiPort + "\" />");
    write(new File(config, "server.xml"), "<application-server><global-application name=\"default\" path=\"application.xml\" />"
        + "<rmi-config path=\"rmi.xml\" /><application name=\"move\" path=\"../move\" /></application-server>");
    File log = new File(root, "server.log");
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "com.dorbevel.server.ApplicationServer", "config/server.xml").directory(root).redirectErrorStream(true).redirectOutput(log).start();
    // The shutdown hook ends the server when the test JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    // Waits up to 60 s, checking every 200 ms, and stops early if the process has died, putting
    // the server log in the exception.
    for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
      try {
        Naming.lookup(Constants.getMoveBuilderRMIId()); // MOVEServer binds it last
        return;
      } catch (Exception e) {
        if (System.currentTimeMillis() > end || !process.isAlive()) {
          throw new IllegalStateException("MOVE not up: " + new String(Files.readAllBytes(log.toPath()), "UTF-8"), e);
        }
      }
    }
  }

  static void replace(File file, String from, String to) throws Exception {
    // Reads the whole file as UTF-8, replaces every occurrence and writes the result back.
    write(file, new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(from, to));
  }

  /** The MOVE application's naming on the server, where its beans' homes stand under their names. */
  public static Context beans() throws Exception {
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
    // The ormi URL combines rmiPort with the application name move; the context logs in as admin.
    env.put(Context.PROVIDER_URL, "ormi://localhost:" + rmiPort + "/move");
    env.put(Context.SECURITY_PRINCIPAL, "admin");
    env.put(Context.SECURITY_CREDENTIALS, "admin");
    return new InitialContext(env);
  }

  /** Hosts an applet in a page of the codebase with the parameters given. */
  public static void host(Applet applet, Properties params) throws Exception {
    URL base = codebase.toURI().toURL();
    // The context proxy answers getImage through the default Toolkit and returns null for every
    // other method.
    AppletContext context = (AppletContext) Proxy.newProxyInstance(null, new Class[] {AppletContext.class},
        (p, m, a) -> m.getName().equals("getImage") ? Toolkit.getDefaultToolkit().createImage((URL) a[0]) : null);
    // The stub returns params for getParameter (null when absent), true for isActive, and the
    // codebase URL for every other call, including getCodeBase and getDocumentBase.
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

  /**
   * Port 0 lets the system choose; the socket closes before returning, so the port is only known
   * to have been free at that moment.
   */
  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }
}
