/*
 * Recreates a PostgreSQL database and starts one application server from temporary copies of the
 * config and examples/ejb directories, with RMI, JMS and web ports taken free at run time. It then
 * opens a remote JNDI context into the example application. The static context and web fields set
 * in start are shared by every test and helper, so start must run first; price instead reads the
 * bean's table straight from the database. Tests call the session, entity and message-driven beans
 * and the example servlet remotely. They also use the transaction manager, the connection pool and
 * the deployment classes directly in this process. stop floods the queue with bad messages and
 * then checks that shutdown still finishes.
 */
package com.dorbevel.server.ejb;

import static com.dorbevel.server.ApplicationServerTest.copy;
import static com.dorbevel.server.ApplicationServerTest.freePort;
import static com.dorbevel.server.ApplicationServerTest.parse;
import static com.dorbevel.server.ApplicationServerTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.EjbModule;
import com.dorbevel.EjbQlParser;
import com.dorbevel.ServerBootstrap;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionManager;
import com.dorbevel.server.deployment.ResourceReference;
import com.dorbevel.server.ejb.deployment.Dependent;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.server.rmi.RMIInitialContextFactory;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.OrionPooledDataSource;

import example.GreeterHome;
import example.Item;
import example.ItemHome;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server with its RMI and JMS servers on free ports and the application of examples/ejb
 * (a copy) on a fresh database ejb_test, and calls its beans from a remote client.
 */
public class ExampleEjbTest
{
  /**
   * Remote JNDI context into the example application, opened as admin at the end of start; every
   * bean and JMS lookup goes through it.
   */
  static Context context;
  /**
   * Web site port, stored by the assignment inside the web-site.xml text so the field and the file
   * hold the same number.
   */
  static int web;

  @BeforeClass
  public static void start() throws Exception
  {
    // Connects to the postgres database because PostgreSQL cannot drop the database a session is
    // connected to; each run then starts from an empty ejb_test.
    try (Connection c = database("postgres"); Statement s = c.createStatement())
    {
      s.execute("DROP DATABASE IF EXISTS ejb_test");
      s.execute("CREATE DATABASE ejb_test");
    }
    File root = Files.createTempDirectory("ejb").toFile();
    File config = new File(root, "config");
    copy(Paths.get("config"), config.toPath());
    copy(Paths.get("examples/ejb"), new File(root, "example").toPath());
    // the entity retries its rolled-back transactions after a wait
    Path orion = new File(root, "example/example-ejb/META-INF/orion-ejb-jar.xml").toPath();
    // Inserts an entity-deployment for Item as the first child of enterprise-beans; if the
    // descriptor lacks that tag, replace changes nothing.
    write(orion.toFile(), new String(Files.readAllBytes(orion), "UTF-8").replace("<enterprise-beans>",
        "<enterprise-beans><entity-deployment name=\"Item\" max-tx-retries=\"1\" tx-retry-wait=\"10\" />"));
    int rmi = freePort();
    write(new File(config, "server.xml"), "<application-server><global-application name=\"default\" path=\"application.xml\" />"
        + "<global-web-app-config path=\"global-web-application.xml\" />"
        + "<rmi-config path=\"rmi.xml\" /><jms-config path=\"jms.xml\" /><application name=\"example\" path=\"../example\" />"
        + "<web-site path=\"web-site.xml\" /></application-server>");
    write(new File(config, "web-site.xml"), "<web-site port=\"" + (web = freePort()) + "\"><default-web-app application=\"example\" name=\"example-web\" />"
        + "<web-app application=\"example\" name=\"example-web\" root=\"/example\" /></web-site>");
    write(new File(config, "rmi.xml"), "<rmi-server host=\"localhost\" port=\"" + rmi + "\" />");
    Path jms = new File(config, "jms.xml").toPath();
    // Moves the JMS server to a free port; the swap only happens where the copied jms.xml contains
    // exactly port="9127".
    write(jms.toFile(), new String(Files.readAllBytes(jms), "UTF-8").replace("port=\"9127\"", "port=\"" + freePort() + "\""));
    new ServerBootstrap(new File(config, "server.xml").getPath(), false, -1, true, null, null).run();
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, RMIInitialContextFactory.class.getName());
    // The /example suffix scopes the context to the example application, so names such as Item and
    // Greeter resolve to its beans.
    env.put(Context.PROVIDER_URL, "ormi://localhost:" + rmi + "/example");
    env.put(Context.SECURITY_PRINCIPAL, "admin");
    env.put(Context.SECURITY_CREDENTIALS, "admin");
    env.put("dedicated.connection", "true");
    context = new InitialContext(env);
  }

  /** The shutdown ends also after the message-driven bean threw (on texts that are no item, sent at once). */
  @AfterClass
  public static void stop() throws Exception
  {
    // Ten texts that the bean cannot take as an item make it throw, and they are sent back to back
    // so several are pending at once.
    for (int i = 0; i < 10; i++)
      send("no item");
    // Gives the bean two seconds to take up the bad messages before shutdown begins.
    Thread.sleep(2000);
    // Shutdown runs on its own thread so a hang shows as a live thread after the 60-second join,
    // instead of blocking the whole run.
    Thread shutdown = new Thread(() -> ApplicationServer.getInstance().shutdown("test done"));
    shutdown.start();
    shutdown.join(60000);
    assertFalse("the shutdown hangs", shutdown.isAlive());
  }

  /**
   * Opens a connection to the named database on localhost as user test; start uses it on postgres,
   * and price uses it on ejb_test.
   */
  static Connection database(String name) throws Exception
  {
    return DriverManager.getConnection("jdbc:postgresql://localhost/" + name, "test", "test");
  }

  static ItemHome items() throws Exception
  {
    // The remote lookup returns an RMI stub, so PortableRemoteObject.narrow turns it into ItemHome
    // instead of relying on a plain cast.
    return (ItemHome) PortableRemoteObject.narrow(context.lookup("Item"), ItemHome.class);
  }

  /**
   * Names of the items the finder returns for this price, sorted so the assertions do not depend
   * on the order of the rows.
   */
  static List<String> cheaperThan(int price) throws Exception
  {
    List<String> names = new ArrayList<String>();
    for (Iterator i = items().findCheaperThan(price).iterator(); i.hasNext();)
      names.add(((Item) i.next()).getName());
    Collections.sort(names);
    return names;
  }

  @Test
  public void remoteClientCallsTheStatelessBean() throws Exception
  {
    GreeterHome home = (GreeterHome) PortableRemoteObject.narrow(context.lookup("Greeter"), GreeterHome.class);
    assertEquals("Hello, Ann", home.create().greet("Ann"));
  }

  @Test
  public void entityRowsAreCreatedFoundAndRemoved() throws Exception
  {
    ItemHome home = items();
    home.create("pen", 3);
    home.create("lamp", 40);
    home.create("cup", 5);
    // The negative price gives cheaperThan(0) exactly one row: debt at -5 is the only price below
    // 0.
    home.create("debt", -5);
    assertEquals(java.util.Arrays.asList("debt"), cheaperThan(0));
    assertEquals(40, home.findByPrimaryKey("lamp").getPrice());
    // Reads the table directly, showing that create wrote the row to the database.
    assertEquals(3, price("pen"));
    // Below 10 are cup 5, debt -5 and pen 3, in sorted order; lamp at 40 is left out.
    assertEquals(java.util.Arrays.asList("cup", "debt", "pen"), cheaperThan(10));
    // the servlet finds them through java:comp/env/ejb/Item
    String listed = new String(IOUtils.getContent(new URL("http://localhost:" + web + "/example/items?below=10").openStream()), "UTF-8");
    // The servlet's page lists each item as its name, a space, its price and a newline; debt is
    // not checked here.
    assertTrue(listed, listed.contains("cup 5\n") && listed.contains("pen 3\n") && !listed.contains("lamp"));
    // Removing all four leaves none of this test's rows behind for later tests that read the same
    // table.
    for (String name : new String[] { "pen", "lamp", "cup", "debt" })
      home.findByPrimaryKey(name).remove();
    // price gives 0 for a missing row, so 0 here means the lamp row is gone; a stored price of 0
    // would read the same way.
    assertEquals(0, price("lamp"));
    try
    {
      // The finder must throw FinderException for the removed key; any return reaches fail.
      home.findByPrimaryKey("lamp");
      fail("a removed item is found");
    }
    catch (FinderException e)
    {
      // removed
    }
  }

  /** An ejb-ql query over the deployed beans that begins with from, not select, is refused as a parse error. */
  @Test
  public void queryWithoutSelectClauseIsAParseError() throws Exception
  {
    ApplicationContainer application = ApplicationServer.getInstance().getApplication("example", null);
    // Takes the first library of the example archive as its EJB module; the cast throws if a
    // different kind of module comes first.
    EjbModule module = (EjbModule) application.getArchive().getLibraries().get(0);
    try
    {
      // Parses against the bean package of the deployed module; "FROM Item i" has no select
      // clause, so parse must throw EJBQueryParseException.
      new EjbQlParser(application.getLoader().getModule(module).getEjbPackage(), null).parse("FROM Item i");
      fail("a query without a select clause is parsed");
    }
    catch (EJBQueryParseException e)
    {
      // no select clause
    }
  }

  /** The price of the row of that name in the bean's table, or 0. */
  static int price(String name) throws Exception
  {
    try (Connection c = database("ejb_test"); PreparedStatement s = c.prepareStatement("SELECT price FROM Item WHERE name = ?"))
    {
      s.setString(1, name);
      ResultSet r = s.executeQuery();
      // Returns 0 when no row has that name.
      return r.next() ? r.getInt(1) : 0;
    }
  }

  @Test
  public void messageReachesTheMessageDrivenBean() throws Exception
  {
    // The message-driven bean turns this text into an Item row named bell with price 70, as the
    // assertion below expects.
    send("bell:70");
    // The bean works asynchronously, so the table is polled every 100 ms for at most 100 rounds,
    // about ten seconds, stopping as soon as bell has a nonzero price.
    for (int i = 0; i < 100 && price("bell") == 0; i++)
      Thread.sleep(100);
    assertEquals(70, price("bell"));
  }

  /** Sends the text to the queue of the message-driven bean. */
  static void send(String text) throws Exception
  {
    // Each call opens its own connection and closes it in finally, so a failed lookup or send does
    // not leave it open.
    QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup("jms/QueueConnectionFactory");
    QueueConnection connection = factory.createQueueConnection();
    try
    {
      // A non-transacted, auto-acknowledge session, so the send takes effect without a commit.
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      session.createSender((Queue) context.lookup("jms/demoQueue")).send(session.createTextMessage(text));
    }
    finally
    {
      connection.close();
    }
  }

  @Test
  public void beansExceptionRollsItsTransactionBack() throws Exception
  {
    GreeterHome home = (GreeterHome) PortableRemoteObject.narrow(context.lookup("Greeter"), GreeterHome.class);
    try
    {
      // The bean creates the kite row and then throws; the client must see a RemoteException, and
      // a normal return reaches fail.
      home.create().createAndFail("kite", 9);
      fail("createAndFail returned");
    }
    catch (java.rmi.RemoteException e)
    {
      // the bean's EJBException
    }
    // No kite row after the exception means the row made inside the failing call was rolled back.
    assertEquals(0, price("kite"));
  }

  /** A client's transaction, as the RMI connection takes it up by its id, is found again after others end. */
  @Test
  public void clientTransactionIsFoundAfterTheOnesBeforeItEnd() throws Exception
  {
    ApplicationServerTransactionManager manager = ApplicationServer.getInstance().getTransactionManager();
    ApplicationServerTransaction[] started = new ApplicationServerTransaction[3];
    // Three transactions under 77 with ids 0, 1 and 2; a last argument of true lets
    // findTransaction create them.
    for (int i = 0; i < 3; i++)
      started[i] = manager.findTransaction(77, new byte[] {(byte) i}, true);
    // Ending the first and the last leaves the middle one as the only one still open.
    started[0].commit();
    started[2].commit();
    // With false, the lookup must return the very object started earlier rather than a new
    // transaction.
    assertSame(started[1], manager.findTransaction(77, new byte[] {1}, false));
    // Commits the last open transaction so none is left behind in the server.
    started[1].commit();
  }

  /** A method of the Home interface, as an exclude-list names it, matches remote home calls only. */
  @Test
  public void homeMethodDescriptorMatchesTheRemoteHomeOnly() throws Exception
  {
    MethodDescriptor create = new MethodDescriptor(parse("<method><ejb-name>Greeter</ejb-name><method-intf>Home</method-intf><method-name>create</method-name></method>"));
    // The same method scores above 0 when the last flag is false and exactly 0 when it is true, so
    // the descriptor tells the two kinds of home call apart.
    assertTrue(create.matchScore("Greeter", GreeterHome.class.getMethod("create"), true, false) > 0);
    assertEquals(0, create.matchScore("Greeter", GreeterHome.class.getMethod("create"), true, true));
  }

  @Test
  public void writtenLocalReferenceIsReadBack() throws Exception
  {
    EJBReference reference = new EJBReference(parse("<ejb-local-ref><ejb-ref-name>ejb/Item</ejb-ref-name><ejb-ref-type>Entity</ejb-ref-type>"
        + "<local-home>example.ItemLocalHome</local-home><local>example.ItemLocal</local></ejb-local-ref>"), true);
    StringWriter written = new StringWriter();
    reference.writeXml(new PrintWriter(written), "");
    // The written XML is parsed into a second reference; equal toString output means writeXml kept
    // every field that toString shows.
    assertEquals(reference.toString(), new EJBReference(parse(written.toString()), true).toString());
  }

  @Test
  public void resourceMappingWithALookupContextIsSavedAsWellFormedXml() throws Exception
  {
    ResourceReference ref = new ResourceReference("jdbc/Other", "javax.sql.DataSource", true);
    ref.parseNode(parse("<resource-ref-mapping name=\"jdbc/Other\"><lookup-context location=\"jdbc/Shared\">"
        + "<context-attribute name=\"java.naming.provider.url\" value=\"ormi://localhost/\" /></lookup-context></resource-ref-mapping>"));
    StringWriter saved = new StringWriter();
    ref.writeMapping(new PrintWriter(saved), "");
    // The saved mapping must parse again and hold exactly one lookup-context element, so it is
    // neither lost nor written twice.
    assertEquals(1, parse(saved.toString()).getElementsByTagName("lookup-context").getLength());
  }

  /** A connection that its borrower left without auto-commit is handed out again in the pool's default mode. */
  @Test
  public void pooledConnectionComesBackInTheDefaultAutoCommitMode() throws Exception
  {
    DriverManagerDataSource source = new DriverManagerDataSource();
    source.setURL("jdbc:postgresql://localhost/ejb_test");
    source.setLogin("test", "test");
    OrionPooledDataSource pool = new OrionPooledDataSource(source);
    Connection first = pool.getConnection();
    // The connection goes back to the pool with auto-commit left off.
    first.setAutoCommit(false);
    first.close();
    try (Connection next = pool.getConnection())
    {
      // The next borrower must get auto-commit on again, whether or not the pool hands back the
      // same connection.
      assertTrue(next.getAutoCommit());
    }
  }

  @Test
  public void savedDependentDeploymentKeepsItsTableAndDataSource() throws Exception
  {
    // The table and data source are not passed to the constructor here; they come only from
    // loadMapping.
    Dependent dependent = new Dependent(null, "example.Address");
    dependent.setName("Address");
    dependent.loadMapping(parse("<dependent-deployment name=\"Address\" table=\"addresses\" data-source=\"jdbc/Other\" />"));
    StringWriter saved = new StringWriter();
    dependent.writeDeployment(new PrintWriter(saved), "");
    // Each attribute read from the written deployment element must equal what loadMapping took in.
    assertEquals("addresses", parse(saved.toString()).getAttribute("table"));
    assertEquals("jdbc/Other", parse(saved.toString()).getAttribute("data-source"));
  }
}
