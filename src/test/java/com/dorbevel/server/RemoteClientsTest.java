/*
 * Integration tests that boot the server in this JVM with an RMI server, a clustered web site and
 * an example client application, then drive it by remote JNDI and by client programs run as
 * separate Java processes. start writes the config files, copies examples/client and builds its
 * two jars before booting; stop shuts the server down through the admin client and waits for the
 * RMI port to close. connect opens a JNDI context for a given user, and run launches a main with
 * this JVM's class path and the temp root as user.home, returning its combined output. Several
 * tests read or rewrite files under root, such as principals.xml, web-site.xml and the client's
 * extra.jar.
 */
package com.dorbevel.server;

import static com.dorbevel.server.ApplicationServerTest.copy;
import static com.dorbevel.server.ApplicationServerTest.freePort;
import static com.dorbevel.server.ApplicationServerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.ServerBootstrap;
import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.gui.server.rmi.RMIConnectionTableModel;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.http.administration.HttpSiteAdministrator;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server with its RMI server on a free port, the users of config/principals.xml and the
 * application of examples/client (its client jar packed here), and runs the client programs
 * against it in their own processes; remote JNDI runs here on a connection of its own.
 */
public class RemoteClientsTest
{
  static int port;
  /**
   * Port of the one web site, which the load-balancer test reaches only through the balancer.
   */
  static int sitePort;
  static File root;

  @BeforeClass
  public static void start() throws Exception
  {
    port = freePort();
    sitePort = freePort();
    root = Files.createTempDirectory("rmi").toFile();
    copy(Paths.get("default-web-app"), new File(root, "default-web-app").toPath());
    File config = new File(root, "config");
    copy(Paths.get("config"), config.toPath());
    write(new File(config, "server.xml"), "<application-server><global-application name=\"default\" path=\"application.xml\" />"
        + "<rmi-config path=\"rmi.xml\" /><application name=\"client\" path=\"../client\" />"
        + "<global-web-app-config path=\"global-web-application.xml\" /><web-site path=\"web-site.xml\" /></application-server>");
    // a web site of cluster island 1, which the load balancer learns of from its heart-beats on this machine
    System.setProperty("multicast.interface", "127.0.0.1");
    // cluster-island="1" is what a later test checks survives a settings save.
    write(new File(config, "web-site.xml"), "<web-site host=\"127.0.0.1\" port=\"" + sitePort + "\" cluster-island=\"1\">"
        + "<default-web-app application=\"default\" name=\"defaultWebApp\" /></web-site>");
    // The RMI server listens on localhost at the chosen port, which every ormi URL here names.
    write(new File(config, "rmi.xml"), "<rmi-server host=\"localhost\" port=\"" + port + "\" />");
    Path client = new File(root, "client").toPath();
    copy(Paths.get("examples/client"), client);
    // The jars must be in the client directory before boot, since server.xml deploys the
    // application from ../client.
    packClient(client);
    new ServerBootstrap(new File(config, "server.xml").getPath(), false, -1, true, null, null).run();
  }

  /**
   * Compiles the client apart from the build, so that it is found only in the jars the launcher
   * fetches: its class stands in extra.jar, which the client jar's manifest Class-Path names.
   */
  static void packClient(Path client) throws Exception
  {
    File classes = new File(root, "client-classes");
    classes.mkdir();
    // The system compiler returns 0 on success; the class goes into client-classes under the temp
    // root.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
        client.resolve("src/exampleclient/HelloClient.java").toString()));
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // extra.jar is packed while the manifest holds only its version, before Main-Class and
    // Class-Path are added below.
    pack(client.resolve("extra.jar"), manifest, "exampleclient/HelloClient.class", classes.getPath());
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "exampleclient.HelloClient");
    manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, "extra.jar");
    // The client jar holds only the descriptor; its Main-Class is found through Class-Path in
    // extra.jar beside it.
    pack(client.resolve("example-client.jar"), manifest, "META-INF/application-client.xml", client.resolve("example-client").toString());
  }

  static void pack(Path file, Manifest manifest, String entry, String directory) throws IOException
  {
    // Writes a jar with the manifest and a single entry, read from directory/entry and stored
    // under the same name; an existing file is overwritten.
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file.toFile()), manifest))
    {
      jar.putNextEntry(new JarEntry(entry));
      jar.write(Files.readAllBytes(Paths.get(directory, entry)));
    }
  }

  /** Shuts the server down through the admin client. */
  @AfterClass
  public static void stop() throws Exception
  {
    // The shutdown comes from a separate process, so this JVM only sees its effect on the port.
    run("com.dorbevel.client.orion.OrionConsoleAdmin", url(), "admin", "admin", "-shutdown", "ordinary", "test done");
    // Polls up to 100 times, 100 ms apart, about ten seconds.
    for (int i = 0; i < 100 && listens(); i++)
      Thread.sleep(100);
    assertTrue("the RMI server still listens after shutdown", !listens());
  }

  static boolean listens() throws Exception
  {
    try
    {
      // Any IOException other than a refused connect propagates and fails the caller.
      new Socket("localhost", port).close();
      return true;
    }
    catch (ConnectException e)
    {
      return false;
    }
  }

  static String url()
  {
    return "ormi://localhost:" + port;
  }

  /** Remote JNDI from outside the server: a connection of its own, not the server's RMI server. */
  static Context connect(String user, String password) throws Exception
  {
    return connect(url(), user, password);
  }

  static Context connect(String url, String user, String password) throws Exception
  {
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, RMIInitialContextFactory.class.getName());
    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_PRINCIPAL, user);
    env.put(Context.SECURITY_CREDENTIALS, password);
    env.put("dedicated.connection", "true");
    return new InitialContext(env);
  }

  /** Runs a main in a process of its own and returns what it printed. */
  static String run(String... args) throws Exception
  {
    // Same java binary and class path as this JVM; user.home points at root, so files a client
    // keeps under its home, such as the launcher's cache, stay in the temp directory.
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-Duser.home=" + root, "-cp", System.getProperty("java.class.path")));
    command.addAll(Arrays.asList(args));
    File log = File.createTempFile("client", ".log", root);
    // Standard error is merged into the log file, so the returned text holds both streams.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    // A process still running after 60 seconds is destroyed and the test fails.
    if (!process.waitFor(60, TimeUnit.SECONDS))
    {
      process.destroy();
      fail("no end of " + args[0]);
    }
    return new String(Files.readAllBytes(log.toPath()));
  }

  @Test
  public void remoteLookupReturnsTheServersAdministratorAndCallsIt() throws Exception
  {
    ApplicationServerAdministrator administrator = (ApplicationServerAdministrator) connect("admin", "admin").lookup("java:comp/ServerAdministrator");
    // The administrator is a remote stub; the list it returns must hold exactly the client
    // application.
    assertEquals(Arrays.asList("client"), administrator.getApplicationNames());
  }

  @Test
  public void consoleShowsTheApplicationEachStandaloneClientLastUsed() throws Exception
  {
    // Listing through url/client makes this connection use the client application, which the table
    // should then show.
    connect(url() + "/client", "admin", "admin").list("");
    ApplicationServerAdministrator administrator = (ApplicationServerAdministrator) connect("admin", "admin").lookup("java:comp/ServerAdministrator");
    // the model of the console's "Standalone clients" table
    RMIConnectionTableModel model = new RMIConnectionTableModel(new ApplicationServerInteractor(administrator).getRmiServer(), null, 3);
    List<Object> applications = new ArrayList<Object>();
    // Collects each row's value at column 4; any row showing client passes.
    for (int i = 0; i < model.getRowCount(); i++)
      applications.add(model.getValueAt(i, 4));
    assertTrue(applications.toString(), applications.contains("client"));
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception
  {
    try
    {
      connect("admin", "wrong").lookup("java:comp/ServerAdministrator");
      fail("logged in with a wrong password");
    }
    catch (AuthenticationException e)
    {
      // Only the message prefix is checked.
      assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid username/password"));
    }
  }

  @Test
  public void anApplicationTakesItsWriteAccessNotItsReadAccessFromTheGlobalApplication() throws Exception
  {
    // the global application gives the administrators read access only; the server refuses the bind
    connect(url() + "/client", "admin", "admin").bind("note", "text");
    try
    {
      // A new connection looks the name up; NameNotFoundException shows the bind above was refused
      // even though it returned normally.
      connect(url() + "/client", "admin", "admin").lookup("note");
      fail("bound a name without write access");
    }
    catch (NameNotFoundException e)
    {
      // not bound
    }
  }

  @Test
  public void aFailedInstallationGivesTheServerItsOutputBack() throws Exception
  {
    // The server runs in this JVM and shares System.out; its reference is kept to compare after
    // the failed installation.
    PrintStream out = System.out;
    ApplicationServerAdministrator administrator = (ApplicationServerAdministrator) connect("admin", "admin").lookup("java:comp/ServerAdministrator");
    try
    {
      // No application nosuch exists, so init throws InstantiationException.
      administrator.getApplicationInstallation("nosuch", null, null).init("nosuch", null);
      fail("installed an application without an archive");
    }
    catch (InstantiationException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("No application named nosuch"));
    }
    // Identity, not equality: System.out must be the very stream it was before.
    assertTrue(System.out == out);
  }

  @Test
  public void adminClientAddsAUserWhoNeedsAGroupToLogIn() throws Exception
  {
    String added = run("com.dorbevel.client.orion.OrionConsoleAdmin", url(), "admin", "admin", "-application", "default", "-addUser", "carol", "secret");
    // Adding a new user prints nothing.
    assertEquals("", added);
    // The user is saved to the default application's principals.xml under root.
    assertTrue(new String(Files.readAllBytes(new File(root, "config/principals.xml").toPath())).contains("<user username=\"carol\" password=\"secret\">"));
    // Adding the same name again is reported as already existing.
    assertTrue(run("com.dorbevel.client.orion.OrionConsoleAdmin", url(), "admin", "admin", "-application", "default", "-addUser", "carol", "other")
        .contains("already exists"));
    try
    {
      // Login needs rmi:login from a group, and carol belongs to none, so authentication fails.
      connect("carol", "secret").lookup("java:comp/ServerAdministrator");
      fail("logged in without the rmi:login permission of a group");
    }
    catch (AuthenticationException e)
    {
      // no group gives her rmi:login
    }
  }

  @Test
  public void savedPrincipalsKeepAGroupsPermissionOfAnotherClass() throws Exception
  {
    File file = new File(root, "all-principals.xml");
    // A group whose one permission is named by its class, java.security.AllPermission, and no
    // users.
    write(file, "<principals><groups><group name=\"all\"><permission name=\"java.security.AllPermission\" /></group></groups><users /></principals>");
    Properties properties = new Properties();
    properties.setProperty("path", file.getPath());
    XMLUserManager users = new XMLUserManager();
    users.init(properties);
    StringWriter saved = new StringWriter();
    // writeBody writes the loaded principals back; the permission element must appear as it was
    // read.
    users.writeBody(new PrintWriter(saved), "");
    assertTrue(saved.toString(), saved.toString().contains("<permission name=\"java.security.AllPermission\" />"));
  }

  @Test
  public void adminClientListsTheApplicationsForAnUnknownOne() throws Exception
  {
    String listed = run("com.dorbevel.client.orion.OrionConsoleAdmin", url(), "admin", "admin", "-application", "nosuch", "-restart");
    // An unknown application name makes the client print the known ones, default then client.
    assertTrue(listed, listed.endsWith("Applications are:\ndefault\nclient\n"));
  }

  @Test
  public void applicationLauncherRunsTheMainClassOfTheFetchedClient() throws Exception
  {
    // The launcher fetches the jar by URL from the client application, logs in and runs its
    // Main-Class with a and b; the class comes from extra.jar.
    assertEquals("Hello from the application client, a b\n",
        run("com.dorbevel.client.applicationlauncher.ApplicationLauncher", url() + "/client/example-client.jar", "admin", "admin", "a", "b"));
  }

  @Test
  public void applicationLauncherKeepsTheClassPathJarsAndRunsFromThemWhileTheServersCopyIsUnchanged() throws Exception
  {
    applicationLauncherRunsTheMainClassOfTheFetchedClient();
    assertTrue(new File(root, ".application-client-cache/ormi___localhost_" + port + "_client/extra.jar").isFile());
    // the server's copy keeps its time but loses its classes: the client's class comes from the cache
    Path served = new File(root, "client/extra.jar").toPath();
    byte[] bytes = Files.readAllBytes(served);
    long lastModified = served.toFile().lastModified();
    // Empties the served jar but restores its modification time, so a check by time sees no change
    // and the launcher must use its cached copy.
    Files.write(served, new byte[0]);
    served.toFile().setLastModified(lastModified);
    try
    {
      // Passes only if HelloClient is loaded from the cached extra.jar.
      applicationLauncherRunsTheMainClassOfTheFetchedClient();
    }
    finally
    {
      // Restores bytes and time so later tests fetch the real jar.
      Files.write(served, bytes);
      served.toFile().setLastModified(lastModified);
    }
  }

  @Test
  public void adminClientRestartsTheServer() throws Exception
  {
    ApplicationServer before = ApplicationServer.getInstance();
    // The restart is requested from another process; this JVM only waits for its effect.
    run("com.dorbevel.client.orion.OrionConsoleAdmin", url(), "admin", "admin", "-restart", "test");
    // Waits up to 300 times 100 ms, about 30 seconds, until a different instance exists and
    // reports started.
    for (int i = 0; i < 300 && (ApplicationServer.getInstance() == before || !ApplicationServer.isStarted()); i++)
      Thread.sleep(100);
    assertTrue(ApplicationServer.getInstance() != before);
    // A new remote lookup must reach the restarted server's RMI server.
    remoteLookupReturnsTheServersAdministratorAndCallsIt();
  }

  @Test
  public void siteSettingsSavedAsReadKeepTheClusterIsland() throws Exception
  {
    // The first site is the only one configured in web-site.xml.
    HttpSiteAdministrator site = (HttpSiteAdministrator) ApplicationServer.getInstance().getServerAdministrator().getHttpServerAdministrator().getSites().get(0);
    // Writes the settings back unchanged; the saved file must still carry the island.
    site.setConfigurationInfo(site.getConfigurationInfo());
    assertTrue(new String(Files.readAllBytes(new File(root, "config/web-site.xml").toPath())).contains("cluster-island=\"1\""));
  }

  @Test
  public void loadBalancerPassesRequestsToTheClusteredSite() throws Exception
  {
    int balancerPort = freePort();
    File config = new File(root, "load-balancer.xml");
    write(config, "<load-balancer host=\"localhost\" port=\"1\" />");
    Process balancer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dmulticast.interface=127.0.0.1", "-cp", System.getProperty("java.class.path"),
        "com.dorbevel.server.loadbalancer.LoadBalancer", "-config", config.getPath(), "-host", "localhost", "-port", String.valueOf(balancerPort))
        .redirectErrorStream(true).redirectOutput(new File(root, "balancer.log")).start();
    try
    {
      String page = null;
      // Tries up to 60 times, 500 ms apart, about 30 seconds.
      for (int i = 0; i < 60 && page == null; i++)
      {
        Thread.sleep(500);
        try
        {
          HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + balancerPort + "/index.html").openConnection();
          // The 2 s read timeout stops a balancer that holds the request while it waits for a
          // server from blocking the loop.
          connection.setReadTimeout(2000);
          page = ApplicationServerTest.read(connection);
        }
        catch (IOException e)
        {
          // not listening yet, or no server of the cluster known yet (the balancer waits for one)
        }
      }
      // The page must be the default web app's index, served by the clustered site through the
      // balancer; page stays null if no try succeeded, and the assertion then fails.
      assertEquals(new String(Files.readAllBytes(Paths.get("default-web-app/index.html"))), page);
    }
    finally
    {
      // The balancer process is killed even if the assertion fails.
      balancer.destroy();
    }
  }
}
