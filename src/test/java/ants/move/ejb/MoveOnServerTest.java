package ants.move.ejb;

import static com.dorbevel.server.ApplicationServerTest.copy;
import static com.dorbevel.server.ApplicationServerTest.write;
import static org.junit.Assert.assertEquals;

import com.dorbevel.ServerBootstrap;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

import ants.core.rmi.PlaceGateway;
import ants.core.rmi.ThingGateway;

import java.io.File;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.elvin.je4.Router;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server with the MOVE application of 023_ejb/app (a copy, on a fresh database made
 * from 023_ejb/sql) and calls its managers from a remote client.
 */
public class MoveOnServerTest
{
  static Context context;
  static String factory;
  static int gateways;

  static int freePort() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  @BeforeClass
  public static void start() throws Exception
  {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost/postgres", "test", "test"); Statement s = c.createStatement())
    {
      s.execute("DROP DATABASE IF EXISTS move_server_test");
      s.execute("CREATE DATABASE move_server_test");
    }
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost/move_server_test", "test", "test"); Statement s = c.createStatement())
    {
      for (String file : new String[] { "schema.sql", "data.sql" })
        s.execute(new String(Files.readAllBytes(Paths.get("023_ejb/sql", file)), "UTF-8"));
    }
    File root = Files.createTempDirectory("moveserver").toFile();
    File config = new File(root, "config");
    copy(Paths.get("config"), config.toPath());
    copy(Paths.get("023_ejb/app"), new File(root, "move").toPath());
    Path sources = new File(root, "move/META-INF/data-sources.xml").toPath();
    write(sources.toFile(), new String(Files.readAllBytes(sources), "UTF-8").replace("/move\"", "/move_server_test\""));
    int rmi = freePort();
    // the settings MOVEServer reads: a copy of the codebase's, on free ports, with an event router
    Path codebase = new File(root, "codebase").toPath();
    copy(Paths.get("020_core/codebase"), codebase);
    String bus = String.valueOf(freePort());
    new Thread(() -> {
      try
      {
        Router.main(new String[] { bus });
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }).start();
    gateways = freePort();
    Path settings = codebase.resolve("move.properties");
    write(settings.toFile(), new String(Files.readAllBytes(settings), "UTF-8").replace("ants.comm.port=2917", "ants.comm.port=" + bus)
        .replace("ants.move.rmiport=1152", "ants.move.rmiport=" + gateways));
    Path application = new File(root, "move/META-INF/orion-application.xml").toPath();
    write(application.toFile(), new String(Files.readAllBytes(application), "UTF-8").replace("\"020_core/codebase\"", "\"" + codebase + "\""));
    write(new File(config, "server.xml"), "<application-server><global-application name=\"default\" path=\"application.xml\" />"
        + "<rmi-config path=\"rmi.xml\" /><application name=\"move\" path=\"../move\" /></application-server>");
    write(new File(config, "rmi.xml"), "<rmi-server host=\"localhost\" port=\"" + rmi + "\" />");
    // the server's own naming for the beans, not a factory an earlier test left in the settings
    factory = System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    new ServerBootstrap(new File(config, "server.xml").getPath(), false, -1, true, null, null).run();
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, RMIInitialContextFactory.class.getName());
    env.put(Context.PROVIDER_URL, "ormi://localhost:" + rmi + "/move");
    env.put(Context.SECURITY_PRINCIPAL, "admin");
    env.put(Context.SECURITY_CREDENTIALS, "admin");
    env.put("dedicated.connection", "true");
    context = new InitialContext(env);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    ApplicationServer.getInstance().shutdown("test done");
    if (factory != null)
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, factory);
  }

  static Object manager(String name) throws Exception
  {
    Object home = context.lookup(name);
    return home.getClass().getMethod("create").invoke(home);
  }

  /** The value of the one row that the query selects, or null. */
  static String row(String query) throws Exception
  {
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost/move_server_test", "test", "test");
        Statement s = c.createStatement(); ResultSet r = s.executeQuery(query))
    {
      return r.next() ? r.getString(1) : null;
    }
  }

  @Test
  public void managersReadAndWriteTheBeansRows() throws Exception
  {
    assertEquals("campus", ((WorldManager) manager("WorldManagerBean")).getWorld("campus").getName());
    PlaceManager places = (PlaceManager) manager("PlaceManagerBean");
    places.createPlace("lab", "lab", "room", "campus");
    assertEquals(2, places.getPlaces("campus").size());
    assertEquals("campus", row("SELECT worldId FROM place WHERE id = 'lab'"));
  }

  /** The server starts MOVEServer as the application's client; its gateways reach the beans. */
  @Test
  public void theServerStartsTheGatewaysOnTheBeans() throws Exception
  {
    ((ThingManager) manager("ThingManagerBean")).createThing("m1", "url.v01", "hall", "Model");
    PlaceGateway place = null;
    for (int i = 0; i < 100 && place == null; i++)
      try
      {
        place = (PlaceGateway) Naming.lookup("rmi://localhost:" + gateways + "/core/PlaceGateway");
      }
      catch (NotBoundException e)
      {
        Thread.sleep(100);
      }
    Vector model = (Vector) place.loadModels("hall").keySet().iterator().next();
    assertEquals(Arrays.asList("ants.move.core.models.url.UrlModel", "m1"), model.subList(0, 2));
    ThingGateway thing = (ThingGateway) Naming.lookup("rmi://localhost:" + gateways + "/core/ThingGateway");
    thing.setProperty("m1", "url", "http://example.org/");
    assertEquals("http://example.org/", thing.getProperty("m1", "url"));
    assertEquals("http://example.org/", row("SELECT value FROM thingproperty WHERE subId = 'm1' AND name = 'url'"));
  }
}
