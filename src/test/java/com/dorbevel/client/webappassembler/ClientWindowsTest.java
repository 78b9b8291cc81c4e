/*
 * Opens the client tools' windows and panels and checks what they show and write. Some tests call
 * a tool's main in this JVM and find the opened frame with shown. Others build a panel directly
 * and reach its fields through after, which finds the component following a given label.
 * Server-side tests start the application server, the service console or a deployer as child JVMs
 * with java, then wait on them with listening and get. Answering is a main wrapper run in a child
 * JVM that answers its dialogs. closeWindows disposes every frame after each test so a later
 * lookup cannot pick up an old window.
 */
package com.dorbevel.client.webappassembler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbevel.ComponentUtils;
import com.dorbevel.ConnectorAssemblerFrame;
import com.dorbevel.ContextBase;
import com.dorbevel.ContextTransferable;
import com.dorbevel.ErrorPageDescriptor;
import com.dorbevel.HttpServerNode;
import com.dorbevel.MemoryUsageData;
import com.dorbevel.TreeModelChangeListener;
import com.dorbevel.WebAppTreeNode;
import com.dorbevel.client.assembler.AssembleMenu;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerLauncher;
import com.dorbevel.client.assembler.EJBReferencePanel;
import com.dorbevel.client.assembler.EnvironmentEntryPanel;
import com.dorbevel.client.assembler.EnvironmentEntryTableModel;
import com.dorbevel.client.assembler.SecurityRoleReferencePanel;
import com.dorbevel.client.clientassembler.ClientAssembler;
import com.dorbevel.client.earassembler.EARAssembler;
import com.dorbevel.client.earassembler.EARPanel;
import com.dorbevel.client.eardeployer.EARDeployer;
import com.dorbevel.client.ejbassembler.BeansTableModel;
import com.dorbevel.client.ejbassembler.EJBAssembler;
import com.dorbevel.client.ejbassembler.EntityBeanPanel;
import com.dorbevel.client.ejbassembler.RelationPanel;
import com.dorbevel.client.ejbassembler.MessageDrivenBeanPanel;
import com.dorbevel.client.ejbassembler.MethodPermissionTableModel;
import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.client.taglibassembler.TaglibAssembler;
import com.dorbevel.client.taglibassembler.TaglibAssemblerDocumentFrame;
import com.dorbevel.gui.Graph;
import com.dorbevel.gui.ListTableModel;
import com.dorbevel.gui.ListTableModelButtonPanel;
import com.dorbevel.gui.bytecode.ClassPanel;
import com.dorbevel.gui.server.Host;
import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.gui.wizard.PanelWizard;
import com.dorbevel.gui.wizard.WizardFrame;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.deployment.SecurityRoleReference;
import com.dorbevel.server.ejb.deployment.EJBRelationship;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.naming.ContextContainer;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MethodPermission;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.ServletMapping2;
import com.dorbevel.server.http.deployment.WebComponentParameter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The windows of the client tools, opened through their mains (under Xvfb), and what they write. */
public class ClientWindowsTest {
  /**
   * A fresh root for each test. Child processes are started in folders under it and log to out.log
   * there.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void closeWindows() {
    // getFrames also returns frames already disposed, which is why shown additionally requires
    // isShowing.
    for (Frame frame : Frame.getFrames())
      frame.dispose();
  }

  /** The shown window of the given class that the last main opened. */
  static Assembler shown(Class type) {
    for (Frame frame : Frame.getFrames())
      if (type.isInstance(frame) && frame.isShowing())
        return (Assembler) frame;
    throw new AssertionError("no " + type.getName() + " window");
  }

  @Test
  public void eachAssemblerOpensItsMainWindowWithAnEmptyDocument() throws Exception {
    // Each tool class is paired with the title its main window must carry.
    Object[][] mains = {
        {EARAssembler.class, "Application Assembler"}, {EJBAssembler.class, "EJB Assembler"},
        {WebAppAssembler.class, "Web-App Assembler"}, {ClientAssembler.class, "Application-Client Assembler"},
        {TaglibAssembler.class, "Tag-Library Assembler"}, {ConnectorAssemblerFrame.class, "Connector Assembler"},
        {EJBMaker.class, "EJB Maker"}};
    for (Object[] main : mains) {
      Class type = (Class) main[0];
      // A static main is invoked with a null receiver. The cast to Object passes the empty array
      // as the single argument instead of spreading it as varargs.
      type.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
      Assembler window = shown(type);
      assertEquals(main[1], window.getTitle());
      assertNotNull(type.getName(), window.getFirstFrame());
      // Disposed before the next main, so shown cannot return this window for a later class.
      window.dispose();
    }
  }

  @Test
  public void launcherOpensTheAssemblerOfTheDescriptorInside() throws Exception {
    // The path is relative to the working directory, so this test expects to run from the project
    // root, where examples/web and examples/ejb are found.
    AssemblerLauncher.main(new String[] {"examples/web"});
    assertTrue(shown(WebAppAssembler.class).getFirstFrame().getTitle().endsWith("web"));
    AssemblerLauncher.main(new String[] {"examples/ejb"});
    assertNotNull(shown(EARAssembler.class).getFirstFrame());
  }

  @Test
  public void consoleAssembleMenuOpensTheConnectorAssembler() throws Exception {
    // The connector item sits at index 4 of the console's Assemble menu.
    JMenuItem connector = new AssembleMenu().getItem(4);
    assertEquals("Connector-Archive", connector.getText());
    connector.doClick();
    assertNotNull(shown(ConnectorAssemblerFrame.class).getFirstFrame());
  }

  @Test
  public void serviceConsoleExitsWithoutALicenceForItsBeta() throws Exception {
    // Started in a child JVM because its exit would otherwise end the test's own JVM. It must exit
    // within 60 seconds with code 0.
    Process console = java(tmp.getRoot(), "com.dorbevel.gui.server.ServiceConsole");
    assertTrue(console.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, console.exitValue());
  }

  @Test
  public void webAppAssemblerWritesADescriptorThatTheServerDeploys() throws Exception {
    File app = tmp.newFolder("app");
    Files.write(new File(app, "index.html").toPath(), "assembled".getBytes());
    WebAppAssembler.main(new String[] {app.getPath()});
    // The web-app assembler's first frame is its document frame. Its archive field is reachable
    // because this test shares its package.
    WebAppAssemblerDocumentFrame document = (WebAppAssemblerDocumentFrame) shown(WebAppAssembler.class).getFirstFrame();
    ServletDescriptor servlet = new ServletDescriptor();
    servlet.setName("greeter");
    servlet.setClassName("webexample.HelloServlet");
    servlet.addInitParameter(new WebComponentParameter("greeting", "Hi"));
    document.archive.addServlet(servlet);
    ServletMapping2 mapping = new ServletMapping2();
    mapping.setServletName("greeter");
    mapping.setUrlPattern("/greet");
    document.archive.addServletMapping(mapping);
    // Saving writes WEB-INF/web.xml under the opened directory, the descriptor the server reads
    // below.
    document.saveDocument(false);
    assertTrue(new File(app, "WEB-INF/web.xml").exists());

    File config = tmp.newFolder("config");
    int port = freePort();
    // The global web-app config is given as an absolute path because the server runs with config
    // as its working directory. There, relative paths such as application.xml and ../app resolve
    // against config.
    write(config, "server.xml", "<application-server><global-application name=\"default\" path=\"application.xml\" />"
        + "<global-web-app-config path=\"" + new File("config/global-web-application.xml").getAbsolutePath() + "\" />"
        + "<web-site path=\"web-site.xml\" /></application-server>");
    write(config, "application.xml", "<orion-application><web-module id=\"app\" path=\"../app\" /></orion-application>");
    // The site listens on the free port and serves the web module "app" of the default application
    // at its root.
    write(config, "web-site.xml", "<web-site port=\"" + port + "\"><default-web-app application=\"default\" name=\"app\" /></web-site>");
    Process server = java(config, "com.dorbevel.server.ApplicationServer", "server.xml");
    try {
      // get retries until the site answers. The servlet mapped at /greet, with its greeting
      // parameter set to Hi, must answer starting with "Hi, Ann!".
      assertTrue(get(port, "/greet?name=Ann", server).startsWith("Hi, Ann!"));
      assertEquals("assembled", get(port, "/index.html", server));
    } finally {
      // waitFor after destroy lets the child exit before the temporary folder is removed.
      server.destroy();
      server.waitFor();
    }
  }

  @Test
  public void makerStaysOpenWhenTheExitIsCancelledAtItsDocument() throws Exception {
    // An empty skeleton package for EJBMaker to open as its document.
    write(tmp.getRoot(), "demo.skeleton", "<ejb-package-skeleton />");
    ComponentUtils.retain(); // so that an exit which goes on does not end this JVM
    EJBMaker.main(new String[] {new File(tmp.getRoot(), "demo.skeleton").getPath()});
    Assembler maker = shown(EJBMaker.class);
    // A Swing Timer fires on the event thread every 300 ms. While exit waits in a modal dialog,
    // that dialog pumps events, so the timer can still find the dialog and answer it.
    javax.swing.Timer cancel = new javax.swing.Timer(300, e -> {
      for (Window window : Window.getWindows())
        if (window instanceof JDialog && window.isShowing() && Answering.find(window) != null)
          Answering.find(window).setValue(JOptionPane.CANCEL_OPTION); // to "Save changes?"
    });
    cancel.start();
    // exit runs on the event thread and returns once the answered dialog closes.
    SwingUtilities.invokeAndWait(maker::exit);
    cancel.stop();
    assertTrue(maker.isShowing());
  }

  @Test
  public void assemblerPanelsShowAndEditWhatTheyHold() throws Exception {
    // A package holding one session bean, Counter, serves the bean table's test.
    EJBPackage jar = new EJBPackage(null, new ContextBase(), null, getClass().getClassLoader(), null, false);
    SessionBeanDescriptor bean = new SessionBeanDescriptor(jar);
    bean.setName("Counter");
    jar.addBean(bean);
    // Setting an empty string in row 0, column 0 of the bean table removes that bean.
    new BeansTableModel(jar, false).setValueAt("", 0, 0); // an emptied name removes the last bean
    assertEquals(0, jar.getBeans().size());
    MethodPermission permission = new MethodPermission(jar);
    permission.setDescription("Tellers");
    jar.addMethodPermission(permission);
    // In deployment mode (true) the permission table has one column, holding the description.
    assertEquals("Tellers", new MethodPermissionTableModel(jar, true).getValueAt(0, 0)); // deployment's one column
    assertTrue(after(new EJBReferencePanel(true), "Link").isEnabled()); // the link is set in deployment

    ContextContainer files = new ContextContainer(new ContextBase(), "Files");
    files.bindObject("readme.txt", "read me");
    // Copies readme.txt from the Files container. Reading it as a string yields the bound object's
    // text.
    Transferable copied = new ContextTransferable(files, Arrays.asList("readme.txt"));
    assertEquals("read me", copied.getTransferData(DataFlavor.stringFlavor)); // pasted as text

    File src = tmp.newFolder("src");
    write(src, "Plain.java", "public class Plain {}");
    // Without -d, javac writes Plain.class beside Plain.java in src.
    ToolProvider.getSystemJavaCompiler().run(null, null, null, new File(src, "Plain.java").getPath());
    ClassPanel panel = new ClassPanel("Plain.class", Files.readAllBytes(new File(src, "Plain.class").toPath()));
    // Component 1 of the class panel is the package label. For a class in the default package it
    // reads only "Package: ".
    assertEquals("Package: ", ((JLabel) panel.getComponent(1)).getText()); // a class of the default package
  }

  @Test
  public void deployerSendsAnArchiveThatTheServerRunsAndBindsToItsSite() throws Exception {
    File config = tmp.newFolder("config");
    new File(tmp.getRoot(), "applications").mkdir();
    int port = freePort();
    // Two free ports: one for the HTTP site and one for the RMI server the deployer connects to.
    int rmiPort = freePort();
    write(config, "server.xml", "<application-server><global-application name=\"default\" path=\"application.xml\" />"
        + "<global-web-app-config path=\"" + new File("config/global-web-application.xml").getAbsolutePath() + "\" />"
        + "<rmi-config path=\"rmi.xml\" /><web-site path=\"web-site.xml\" /></application-server>");
    // Read access to the whole namespace is given to the administrators group, with principals
    // from config/principals.xml. The deployer logs in as admin through Answering.
    write(config, "application.xml", "<orion-application><web-module id=\"app\" path=\""
        + new File("default-web-app").getAbsolutePath() + "\" /><principals path=\""
        + new File("config/principals.xml").getAbsolutePath() + "\" /><namespace-access><read-access><namespace-resource root=\"\">"
        + "<security-role-mapping><group name=\"administrators\" /></security-role-mapping></namespace-resource></read-access>"
        + "</namespace-access></orion-application>");
    write(config, "rmi.xml", "<rmi-server port=\"" + rmiPort + "\" host=\"localhost\" />");
    write(config, "web-site.xml", "<web-site port=\"" + port + "\"><default-web-app application=\"default\" name=\"app\" /></web-site>");
    File ear = new File(tmp.getRoot(), "demo.ear");
    // Builds an EAR whose application.xml declares hello.war at context root /hello. The WAR is
    // itself a zip written into the outer entry hello.war.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ear))) {
      out.putNextEntry(new ZipEntry("META-INF/application.xml"));
      out.write(("<application><display-name>Demo</display-name><module><web><web-uri>hello.war</web-uri>"
          + "<context-root>/hello</context-root></web></module></application>").getBytes("UTF-8"));
      out.putNextEntry(new ZipEntry("hello.war"));
      // The inner stream writes through the outer one. finish, unlike close, ends the inner zip
      // without closing out, which the try block closes afterwards.
      ZipOutputStream war = new ZipOutputStream(out);
      war.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
      war.write(Files.readAllBytes(new File("examples/web/WEB-INF/web.xml").toPath()));
      war.finish();
    }
    Process server = java(config, "com.dorbevel.server.ApplicationServer", "server.xml");
    try {
      // The deployer must not start before the RMI port accepts connections.
      listening(rmiPort, server);
      File dir = tmp.newFolder("deployer");
      // Answering runs AssemblerLauncher with -deploy, the EAR, the ormi URL and the name demo,
      // answering its dialogs. Running it in its own folder keeps its out.log apart from the
      // server's.
      Process deployer = java(dir, Answering.class.getName(), AssemblerLauncher.class.getName(),
          "-deploy", ear.getPath(), "ormi://localhost:" + rmiPort + "/", "demo");
      // Waits at most 120 seconds and destroys the process either way. On a timeout the failure
      // message is the deployer's log.
      boolean done = deployer.waitFor(120, TimeUnit.SECONDS);
      deployer.destroy();
      assertTrue(new String(Files.readAllBytes(new File(dir, "out.log").toPath())), done);
      // /hello is the context root from the EAR, and the rest of the path is the servlet inside
      // hello.war.
      assertTrue(get(port, "/hello/hello?name=Ann", server).startsWith("Hello, Ann!"));
    } finally {
      server.destroy();
      server.waitFor();
    }
  }

  @Test
  public void addWebSiteOfTheConsolesHttpNodeRunsItsWizardIntoTheServersConfig() throws Exception {
    File config = tmp.newFolder("config");
    File web = tmp.newFolder("app", "web", "WEB-INF");
    write(tmp.newFolder("app", "META-INF"), "application.xml", "<application><display-name>App</display-name>"
        + "<module><web><web-uri>web</web-uri><context-root>/</context-root></web></module></application>");
    write(web, "web.xml", "<web-app />");
    // index.html sits in the web module's root, the parent of WEB-INF.
    write(web.getParentFile(), "index.html", "added");
    int rmiPort = freePort();
    int sitePort = freePort();
    // The server deploys application app from ../app but has no web site for it; the wizard adds
    // one.
    write(config, "server.xml", "<application-server><global-application name=\"default\" path=\"application.xml\" />"
        + "<global-web-app-config path=\"" + new File("config/global-web-application.xml").getAbsolutePath() + "\" />"
        + "<application name=\"app\" path=\"../app\" /><rmi-config path=\"rmi.xml\" /></application-server>");
    write(config, "application.xml", "<orion-application><principals path=\""
        + new File("config/principals.xml").getAbsolutePath() + "\" /><namespace-access><read-access><namespace-resource root=\"\">"
        + "<security-role-mapping><group name=\"administrators\" /></security-role-mapping></namespace-resource></read-access>"
        + "</namespace-access></orion-application>");
    write(config, "rmi.xml", "<rmi-server port=\"" + rmiPort + "\" host=\"localhost\" />");
    Process server = java(config, "com.dorbevel.server.ApplicationServer", "server.xml");
    try {
      listening(rmiPort, server);
      Host host = new Host();
      host.setUrl("ormi://localhost:" + rmiPort);
      host.setAuthentication(new PasswordAuthentication("admin", "admin".toCharArray()));
      // Child 2 of the host node is taken as the HTTP server node, with the host's admin
      // credentials used for its connection.
      HttpServerNode node = (HttpServerNode) new HostTreeNode(new TreeModelChangeListener(new JTree()), null, null, host).getChildAt(2);
      JPopupMenu menu = node.createPopupMenu(null);
      // invokeLater keeps the test thread free if the click opens a modal dialog.
      SwingUtilities.invokeLater(((JMenuItem) menu.getComponent(2))::doClick);
      SwingUtilities.invokeAndWait(() -> {}); // after the click, or inside a dialog that it opened instead
      // The wizard's frame is taken as the most recently created frame.
      PanelWizard wizard = (PanelWizard) ((WizardFrame) Frame.getFrames()[Frame.getFrames().length - 1]).getContentPane();
      // The values typed into the wizard's first page, in order. Field i is child 2i+1, the
      // component right after its label, so children 1, 3, 5 and 7.
      String[] fields = {"extra", "localhost", "" + sitePort, ""};
      SwingUtilities.invokeAndWait(() -> {
        for (int i = 0; i < fields.length; i++)
          ((JTextField) wizard.getState().getComponent().getComponent(2 * i + 1)).setText(fields[i]);
      });
      for (int button : new int[] {0, 2}) // Next, then Finish
        SwingUtilities.invokeAndWait(((JButton) ((Container) wizard.getComponent(1)).getComponent(button))::doClick);
      // Finishing must link a new site file, extra-web-site.xml, into server.xml, named after the
      // first value "extra".
      assertTrue(new String(Files.readAllBytes(new File(config, "server.xml").toPath())).contains("extra-web-site.xml"));
      // The new site on sitePort must serve the app's index.html.
      assertEquals("added", get(sitePort, "/index.html", server));
    } finally {
      server.destroy();
      server.waitFor();
    }
  }

  @Test(timeout = 10000)
  public void consoleMemoryGraphPaintsOnAPlotLowerThanItsMargins() {
    // A plot only 8 pixels high, smaller than the graph's margins. The test passes if paint
    // returns within the 10-second timeout.
    Graph graph = new Graph(new MemoryUsageData());
    graph.setSize(200, 8);
    graph.paint(new BufferedImage(200, 8, BufferedImage.TYPE_INT_RGB).getGraphics());
  }

  @Test
  public void earAssemblersLogTableRemovesOnlyTheRowsSelected() {
    List<String> paths = new ArrayList<>(Arrays.asList("a", "b", "c", "d"));
    // The model is backed by paths itself, so a removal shows up directly in that list.
    JTable table = new JTable(new ListTableModel(paths, "Path", false));
    JButton remove = new JButton();
    new ListTableModelButtonPanel(table, null, null, remove);
    // addRowSelectionInterval adds to the selection without clearing it, so rows 0 and 2 (a and c)
    // are both selected.
    table.addRowSelectionInterval(0, 0);
    table.addRowSelectionInterval(2, 2);
    remove.doClick();
    assertEquals(Arrays.asList("b", "d"), paths);
  }

  @Test
  public void environmentEntryPanelShowsAndKeepsTheValueOfEachEntryChosen() throws Exception {
    EnvironmentEntryPanel panel = new EnvironmentEntryPanel(false);
    EnvironmentEntry limit = new EnvironmentEntry("limit", "3", "java.lang.Integer", null);
    EnvironmentEntry greeting = new EnvironmentEntry("greeting", "Hi", "java.lang.String", null);
    panel.setEntry(limit);
    // Switching the panel from limit to greeting must not write limit's value into greeting. The
    // last component must show greeting's own value.
    panel.setEntry(greeting);
    assertEquals("Hi", greeting.resolveValue());
    assertEquals("Hi", ((JTextField) panel.getComponent(panel.getComponentCount() - 1)).getText());
  }

  @Test
  public void environmentEntryTableKeepsAValueItCannotShowAsTheTypeChosen() {
    HttpApplicationDescriptor app = new HttpApplicationDescriptor(null, "webApp", null, null, true);
    app.addEnvironmentEntry(new EnvironmentEntry("greeting", "Hi", "java.lang.String", null));
    EnvironmentEntryTableModel model = new EnvironmentEntryTableModel(app, false);
    // Column 1 is the type and column 2 the value. The value "Hi" must survive being read while
    // the type is Integer and come back once the type is String again.
    model.setValueAt("java.lang.Integer", 0, 1);
    model.getValueAt(0, 2); // shown while "Hi" is no Integer
    model.setValueAt("java.lang.String", 0, 1);
    assertEquals("Hi", model.getValueAt(0, 2));
  }

  @Test
  public void webAppTreesErrorPagesNodeShowsTheErrorPages() throws Exception {
    HttpApplicationDescriptor app = new HttpApplicationDescriptor(null, "webApp", null, null, true);
    app.setContext(new ContextBase());
    app.addErrorPage(new ErrorPageDescriptor(404, null, "/missing.html"));
    WebAppTreeNode root = new WebAppTreeNode(new TreeModelChangeListener(new JTree()), null, app, false);
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < root.getChildCount(); i++)
      if (root.getChildAt(i).toString().matches("Listeners|Error pages")) {
        JScrollPane view = (JScrollPane) new WebAppAssemblerPanel(app, false).createPanelFor(root.getChildAt(i));
        shown.add(root.getChildAt(i) + ": " + ((JTable) view.getViewport().getView()).getColumnName(0));
      }
    // The expected order follows the order of the tree's children.
    assertEquals(Arrays.asList("Listeners: Listeners", "Error pages: Error Code"), shown);
  }

  @Test
  public void taglibAssemblersExportWritesTheLibrary() throws Exception {
    File lib = tmp.newFolder("lib", "META-INF");
    Files.copy(new File("examples/web/WEB-INF/example.tld").toPath(), new File(lib, "taglib.tld").toPath());
    // lib is tmp/lib/META-INF, so main opens tmp/lib, whose META-INF holds the copied taglib.tld.
    TaglibAssembler.main(new String[] {lib.getParent()});
    File jar = new File(tmp.getRoot(), "tags.jar");
    ((TaglibAssemblerDocumentFrame) shown(TaglibAssembler.class).getFirstFrame()).exportTo(jar);
    try (ZipFile exported = new ZipFile(jar)) {
      assertNotNull(exported.getEntry("META-INF/taglib.tld"));
    }
  }

  @Test
  public void ejbAssemblersEntityPanelStoresTheAbstractSchemaNameTyped() {
    // Container persistence makes the panel show the abstract schema name field.
    EntityBeanDescriptor item = new EntityBeanDescriptor(null);
    item.setName("Item");
    item.setContainerPersistence(true);
    JTextField schema = (JTextField) after(new EntityBeanPanel(item), "Abstract Schema Name");
    schema.setText("Goods");
    // Calling each focus listener's focusLost directly commits the typed text without any real
    // change of focus.
    for (FocusListener listener : schema.getFocusListeners())
      listener.focusLost(new FocusEvent(schema, FocusEvent.FOCUS_LOST));
    assertEquals("Goods", item.getAbstractSchemaName());
  }

  @Test(timeout = 10000)
  public void webAppAuthorizationPanelStoresTheMethodClickedInsteadOfTheOneLeft() {
    HttpApplicationDescriptor app = new HttpApplicationDescriptor(null, "webApp", null, null, true);
    WebAppAuthorizationPanel panel = new WebAppAuthorizationPanel(false);
    // setArchive shows the descriptor's default basic auth. Clicking the "Form auth" radio button
    // must store its choice, checked through getMaxSessions.
    panel.setArchive(app); // basic auth
    for (Component child : panel.getComponents())
      if (child instanceof JRadioButton && "Form auth".equals(((JRadioButton) child).getText()))
        ((JRadioButton) child).doClick();
    assertEquals(4, app.getMaxSessions());
  }

  @Test(timeout = 20000)
  public void webAppAssemblersAddServletCancelledAfterTypingAddsNoServlet() throws Exception {
    HttpApplicationDescriptor app = new HttpApplicationDescriptor(null, "webApp", null, null, true);
    // For every showing dialog holding an option pane, types "greeter" into each text field of its
    // message and then cancels.
    javax.swing.Timer cancel = new javax.swing.Timer(300, e -> {
      for (Window window : Window.getWindows())
        if (window instanceof JDialog && window.isShowing() && Answering.find(window) != null) {
          JOptionPane pane = Answering.find(window);
          for (Component field : ((Container) pane.getMessage()).getComponents())
            if (field instanceof JTextField)
              ((JTextField) field).setText("greeter");
          pane.setValue(JOptionPane.CANCEL_OPTION);
        }
    });
    cancel.start();
    // Runs the action on the event thread; its modal dialog stays open until the timer cancels it.
    SwingUtilities.invokeAndWait(() -> new AddServletAction("Add Servlet", app, false).actionPerformed(null));
    cancel.stop();
    assertTrue(app.getServlets().isEmpty());
  }

  @Test
  public void assemblersRelationAndRoleReferencePanelsEditWhatTheyShow() {
    EJBRelationship relation = new EJBRelationship("Owns");
    relation.getSecondRole().setMany(true);
    RelationPanel relationPanel = new RelationPanel(relation, false);
    // The second role's panel is the last child of the relation panel. Its role type combo must
    // show "many".
    Container second = (Container) relationPanel.getComponent(relationPanel.getComponentCount() - 1);
    assertEquals("many", ((JComboBox) after(second, "Role type")).getSelectedItem());

    HttpApplicationDescriptor app = new HttpApplicationDescriptor(null, "webApp", null, null, true);
    app.addRole(new SecurityRole("admin"));
    SecurityRoleReference reference = new SecurityRoleReference();
    SecurityRoleReferencePanel referencePanel = new SecurityRoleReferencePanel(false);
    // Choosing "admin" in the combo after "Mapped role" must set the bound reference's link.
    referencePanel.bindRole(app, reference);
    ((JComboBox) after(referencePanel, "Mapped role")).setSelectedItem("admin");
    assertEquals("admin", reference.getLink());
  }

  @Test
  public void roleReferencePanelShowsTheMappedRoleOfEachReferenceBound() {
    HttpApplicationDescriptor app = new HttpApplicationDescriptor(null, "webApp", null, null, true);
    app.addRole(new SecurityRole("admin"));
    app.addRole(new SecurityRole("user"));
    SecurityRoleReference admin = new SecurityRoleReference(), user = new SecurityRoleReference();
    admin.setLink("admin");
    user.setLink("user");
    SecurityRoleReferencePanel panel = new SecurityRoleReferencePanel(false);
    panel.bindRole(app, admin);
    // Binding user after admin must show user's link and leave admin's link unchanged.
    panel.bindRole(app, user);
    assertEquals("user", ((JComboBox) after(panel, "Mapped role")).getSelectedItem());
    assertEquals("admin", admin.getLink());
  }

  @Test
  public void ejbAssemblersMessageDrivenPanelStoresTheSelectorTyped() {
    MessageDrivenBeanDescriptor orders = new MessageDrivenBeanDescriptor(null);
    JTextField selector = (JTextField) after(new MessageDrivenBeanPanel(orders), "Message selector");
    selector.setText("kind = 'order'");
    // As above, calling focusLost directly commits the selector text to the descriptor.
    for (FocusListener listener : selector.getFocusListeners())
      listener.focusLost(new FocusEvent(selector, FocusEvent.FOCUS_LOST));
    assertEquals("kind = 'order'", orders.getMessageSelector());
  }

  @Test
  public void earAssemblersCustomUserManagerBoxGivesAnArchiveWithoutOneANewUserManager() {
    EnterpriseArchive archive = new EnterpriseArchive("Archive", false);
    EARPanel panel = new EARPanel(true);
    panel.populate(archive);
    JComboBox classes = (JComboBox) after(panel, "Class");
    ((JCheckBox) classes.getParent().getParent().getComponent(0)).doClick();
    assertEquals(1, archive.getServices().size());
    assertTrue(classes.isEnabled());
  }

  /** The component that follows the label with the given text, in the container or below it. */
  static Component after(Container container, String label) {
    Component[] children = container.getComponents();
    for (int i = 0; i < children.length; i++)
      if (children[i] instanceof JLabel && label.equals(((JLabel) children[i]).getText()))
        return children[i + 1];
      else if (children[i] instanceof Container && after((Container) children[i], label) != null)
        return after((Container) children[i], label);
    return null;
  }

  /**
   * Runs a main and answers its dialogs as a user would: admin/admin to a login, yes or OK to the
   * rest; in a deployer's window it chooses Deploy once the window holds its document.
   */
  public static class Answering {
    /**
     * Starts a daemon thread that scans all windows every 300 ms, then runs the main named by
     * args[0] with the remaining arguments. As a daemon, the thread does not keep the JVM alive
     * once that main's windows are gone.
     */
    public static void main(String[] args) throws Exception {
      final java.util.Set clicked = new java.util.HashSet();
      Thread answer = new Thread() {
        public void run() {
          while (true) {
            for (Window window : Window.getWindows()) {
              // Set.add returns false for a window already present, so each deployer window gets
              // its menu click at most once, and only after it holds a selected document frame.
              if (window instanceof EARDeployer && window.isShowing() && ((EARDeployer) window).getSelectedFrame() != null
                  && clicked.add(window))
                SwingUtilities.invokeLater(((EARDeployer) window).getJMenuBar().getMenu(0).getItem(1)::doClick);
              JOptionPane pane = window instanceof JDialog && window.isShowing() ? find((JDialog) window) : null;
              if (pane != null) {
                // Printed to standard output, which java redirects into out.log.
                System.out.println(pane.getMessage());
                fill(pane.getMessage());
                // YES_OPTION and OK_OPTION share the value 0, so this answers both yes/no and OK
                // dialogs.
                pane.setValue(JOptionPane.YES_OPTION);
              }
            }
            try {
              Thread.sleep(300);
            } catch (InterruptedException e) {
              return;
            }
          }
        }
      };
      answer.setDaemon(true);
      answer.start();
      // args must hold at least the class name; everything after it is passed to that class's
      // main.
      String[] rest = new String[args.length - 1];
      System.arraycopy(args, 1, rest, 0, rest.length);
      Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) rest);
    }

    /**
     * Depth-first search for the first JOptionPane in the container's tree, or null if there is
     * none.
     */
    static JOptionPane find(Container container) {
      for (Component child : container.getComponents())
        if (child instanceof JOptionPane)
          return (JOptionPane) child;
        else if (child instanceof Container && find((Container) child) != null)
          return find((Container) child);
      return null;
    }

    static void fill(Object message) {
      // Only messages whose class name ends in AuthenticationPanel are filled. Password fields are
      // tested first because JPasswordField is a JTextField. A text field already holding an ormi:
      // URL is kept, and every other text field gets admin.
      if (message.getClass().getName().endsWith("AuthenticationPanel"))
        for (Component child : ((Container) message).getComponents())
          if (child instanceof JPasswordField)
            ((JPasswordField) child).setText("admin");
          else if (child instanceof JTextField && !((JTextField) child).getText().startsWith("ormi:"))
            ((JTextField) child).setText("admin");
    }
  }

  public static Process java(File dir, String... command) throws Exception {
    // Builds the command line: the running JDK's java, the test's class path, then the given class
    // and arguments.
    String[] line = new String[command.length + 3];
    line[0] = System.getProperty("java.home") + "/bin/java";
    line[1] = "-cp";
    line[2] = System.getProperty("java.class.path");
    System.arraycopy(command, 0, line, 3, command.length);
    // Runs in dir with standard error merged into standard output, both written to dir/out.log.
    return new ProcessBuilder(line).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "out.log")).start();
  }

  /** What the server answers at the path, once its site listens and serves the path. */
  static String get(int port, String path, Process server) throws Exception {
    // Retries every 300 ms for up to 60 seconds. A 404 reaches openStream as
    // FileNotFoundException, so a site that is up but not yet serving the path is also retried. It
    // gives up early if the server process has exited.
    long end = System.currentTimeMillis() + 60000;
    while (true) {
      try (InputStream in = new URL("http://localhost:" + port + path).openStream()) {
        // The \A delimiter makes the whole body one token, so next() returns the full text.
        return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
      } catch (java.net.ConnectException | java.io.FileNotFoundException e) {
        if (System.currentTimeMillis() > end || !server.isAlive())
          throw e;
        Thread.sleep(300);
      }
    }
  }

  /** Waits until the server listens on the port. */
  public static void listening(int port, Process server) throws Exception {
    // The same retry as get: every 300 ms for up to 60 seconds, failing early if the server
    // process has exited.
    long end = System.currentTimeMillis() + 60000;
    while (true) {
      try {
        new java.net.Socket("localhost", port).close();
        return;
      } catch (java.net.ConnectException e) {
        if (System.currentTimeMillis() > end || !server.isAlive())
          throw e;
        Thread.sleep(300);
      }
    }
  }

  public static void write(File dir, String name, String text) throws Exception {
    // Configuration text is written as UTF-8 into dir/name.
    Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
  }

  public static int freePort() throws Exception {
    // Port 0 lets the system pick a free port. The socket is closed before the number is returned,
    // so a child process can bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
