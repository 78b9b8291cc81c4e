/*
 * Runs as a browser applet that joins a shared place through an ANTS session and ties a chat
 * panel, avatar models and views to a VRML scene in the same page. init loads Constants from the
 * codebase, waits for the background image, reads the page parameters and calls connect. connect
 * lays out the AWT widgets, builds session properties, creates the session, joins the Place,
 * starts the ping responder and lists users, then fetches the VRML Browser and runs addObjects.
 * addObjects builds the chat, avatar, view and teacher objects. stop undoes the ping thread, pilot
 * user and place membership.
 */
package ants.move.core;

import ants.comm.Session;
import ants.comm.SessionFactory;
import ants.core.Place;
import ants.core.PlaceParser;
import ants.move.core.models.avatar.AvatarControl;
import ants.move.core.models.avatar.AvatarMovsModel;
import ants.move.core.models.avatar.PingResponder;
import ants.move.core.models.chat.ChatModel;
import ants.move.core.teacher.DObjectContainer;
import ants.move.core.teacher.TeacherViews;
import ants.move.core.teacher.chat.ChatWindow;
import ants.move.core.views.DynamicObject;
import ants.move.core.views.ViewEngine;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import vrml.external.Browser;
import vrml.external.field.EventInMFString;
import vrml.external.field.EventInSFFloat;

public class MOVECoreApplet extends java.applet.Applet {

  /* Applet Attributes */
  public Browser browser = null;
  public String username;
  public String photofile;
  public String propertiesFile;
  public boolean isTeacher = false;
  public boolean zoneChange = false;

  public Session session;
  public Place MOVEPlace;

  public String host;
  public String port;
  public String provider_class;
  public String placeName;
  public String roleName;
  public String placeType;
  public String worldName;
  public String avatar;

  /* some objects  */
  public DynamicObject root;
  /**
   * avatarCtrl, chatObject and chatWin are set in addObjects; stop uses avatarCtrl and clears
   * chatObject.
   */
  public AvatarControl avatarCtrl;
  public ChatModel chatObject;
  public ChatWindow chatWin;
  public DObjectContainer dObjCont;
  /**
   * Starts empty in init and is replaced by the TeacherViews list in addObjects; if addObjects
   * fails before that point, DObjectContainer still receives the empty Vector.
   */
  public java.util.Vector dynamicObjectsUIVector;

  /* awt Components (GUI) */
  private Label chatLabel;                               // label for the chat window
  private TextArea chatArea;                             // ChatWindow
  private TextField chatField;                           // Where to write chat messages
  private List chatUsers;                                // Current users
  /**
   * All three buttons start disabled; greetButton and addDocButton, which is labelled Dance, are
   * handed to AvatarMovsModel.
   */
  private Button greetButton, addDocButton, handUpButton;// User oriented Buttons
  /**
   * Hidden when built in drawInterface and handed to DObjectContainer in addObjects.
   */
  private java.awt.ScrollPane p;                         // DocumentContainer

  /* applet/graphics attributes */
  private Image moveBack = null;
  /**
   * Lets init block on the background image under ID 1, so paint has a loaded image to draw.
   */
  private MediaTracker tracker = new MediaTracker(this);

  /* models and threads */
  private AvatarMovsModel avtMovs;
  private PingResponder pingThread;

  /* State variables */
  private boolean navigationAllowed = true;


  /**
   * Order matters here. Constants must be loaded before connect, whose session properties and RMI
   * ids come from its getters, and getOptions must fill username and the place keys first. Any
   * exception is printed and init returns, which leaves the applet on screen without a session.
   */
  public void init() {
    setBackground(Color.black);
    setForeground(Color.green);
    setSize(800, 150);
    // With a null layout, every widget in drawInterface is placed by the absolute bounds it sets.
    setLayout(null);

    try {
      Constants.init(new URL(getCodeBase().toString()));
      moveBack = getImage(new URL(this.getDocumentBase(), "resources/images/back.jpg"));
      tracker.addImage(moveBack, 1, 0, 0);
      // Blocks until the image finishes loading or fails; an interruption throws into the catch
      // below and skips connect.
      tracker.waitForID(1);

      getOptions(null);
      dynamicObjectsUIVector = new Vector();
      new StringTokenizer(username);

      connect();


    }
    catch (Exception e) {
      System.err.println("Exception in MOVECoreApplet's init() method.");
      e.printStackTrace();
    }
  }

  public void start() {
    System.err.println("[MOVE] -                         MOVE! initialized");
    System.err.println("[MOVE] - =================================");
  }

  public void paint(Graphics g) {
    g.drawImage(moveBack, 0, 0, this);
  }

  /**
   * Tears down in reverse of setup: ping thread, then pilot user, then place membership. If
   * connect never set MOVEPlace, leave() throws NullPointerException, which the catch reports the
   * same way as an already-left place.
   */
  public void stop() {
    System.err.println("\n[MOVE] - MOVE! stopped.");
    if (pingThread != null) {
      pingThread.destroy();
      System.err.println("[MOVE] - Ping thread destroyed.");
    }
    if (avatarCtrl != null) {
      avatarCtrl.destroyPilotUser();
      System.err.println("[MOVE] - Pilot user destroyed.");
      System.err.println("[MOVE] - Avatar thread destroyed.");
    }
    try {
      MOVEPlace.leave();
    }
    catch (Exception e) {
      System.err.println("[MOVE] - Place already left.");
      e.printStackTrace();
    }
    System.err.println("[MOVE] - Place left.");
    // Drops the chat model and browser references; fields such as session and MOVEPlace keep
    // theirs.
    chatObject = null;
    browser = null;
    System.err.println("[MOVE] - Browser reference destroyed.\n");
  }

  public void destroy() {
    System.err.println("[MOVE] - Entering destroy() method...");
    System.err.println("[MOVE] - Applet definitely destroyed.");
  }

  /**
   * These setters only store values. A name set before init is replaced by the userLogin
   * parameter, and setNavigationAllowed affects the NavInfo setup only if it runs before
   * addObjects.
   */
  public void setName(String name) {
    this.username = name;
  }

  public void setPhoto(String photo) {
    this.photofile = photo;
  }

  public void setNavigationAllowed(boolean allowed) {
    this.navigationAllowed = allowed;
  }

  public void setTeacher(boolean teacher) {
    this.isTeacher = teacher;
  }

  /**
   * args is ignored. Each of the six page parameters is read into its field, and a missing one
   * prints a fatal message and calls destroy().
   */
  private void getOptions(String args[]) {
    if (getParameter("worldKey") != null)
      worldName = getParameter("worldKey");
    else {
      System.err.println("Fatal Error: Unable to get world key. Aborting...");
      destroy();
    }
    if (getParameter("placeKey") != null)
      placeName = getParameter("placeKey");
    else {
      System.err.println("Fatal Error: Unable to get place key. Aborting...");
      destroy();
    }
    if (getParameter("userLogin") != null)
      username = getParameter("userLogin");
    else {
      System.err.println("Fatal Error: Unable to get user login. Aborting...");
      destroy();
    }
    if (getParameter("userRole") != null)
      roleName = getParameter("userRole");
    else {
      System.err.println("Fatal Error: Unable to get user's role. Aborting...");
      destroy();
    }
    if (getParameter("placeType") != null)
      placeType = getParameter("placeType");
    else {
      System.err.println("Fatal Error: Unable to get place type. Aborting...");
      destroy();
    }
    if (getParameter("avatar") != null)
      avatar = getParameter("avatar");
    else {
      System.err.println("Fatal Error: Unable to get avatar representation. Aborting...");
      destroy();
    }
  }

  /**
   * Places widgets in fixed pixel bounds. The chat area spans y 2 to 125 (2 + 123), and the input
   * field starts at y 125 (122 + 3) directly below it. Both are 280 wide from x 220, so the user
   * list begins at x 500, where they end.
   */
  public void drawInterface() {
    Font textFont = new Font("Helvetica", Font.PLAIN, 10);

    chatField = new TextField(30);
    chatField.setBounds(220, 122 + 3, 280, 24);
    chatField.setFont(textFont);
    add(chatField);

    chatArea = new TextArea("", 10, 30, TextArea.SCROLLBARS_VERTICAL_ONLY);
    chatArea.setBounds(220, 2 + 0, 280, 123 + 0);
    chatArea.setEditable(false);
    chatArea.setFont(textFont);
    add(chatArea);

    chatUsers = new List();
    chatUsers.setBackground(Color.black);
    chatUsers.setForeground(Color.green);
    chatUsers.setBounds(500, 2 + 0, 80, 147 + 0);
    add(chatUsers);

    greetButton = new Button("Greet");
    addDocButton = new Button("Dance");
    handUpButton = new Button("HandUp");
    greetButton.setForeground(Color.black);
    addDocButton.setForeground(Color.black);
    handUpButton.setForeground(Color.black);
    greetButton.setBounds(585, 80, 60, 32);
    addDocButton.setBounds(655, 80, 60, 32);
    handUpButton.setBounds(725, 80, 60, 32);
    greetButton.setEnabled(false);
    addDocButton.setEnabled(false);
    handUpButton.setEnabled(false);
    add(greetButton);
    add(addDocButton);
    add(handUpButton);

    // The document pane covers the left 200 pixels but stays hidden.
    p = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
    p.setBounds(2, 2, 200, 148);
    p.setBackground(Color.gray);
    p.setForeground(Color.black);
    p.repaint();
    p.setVisible(false);
    add(p);
  }

  /**
   * Calls drawInterface first so the chat widgets exist before addObjects hands them to
   * ChatWindow. On any failure it prints the exception and returns.
   */
  public void connect() {
    drawInterface();
    try {
      System.err.println("\n[MOVE] - =================================");
      System.err.println("[MOVE] -                       MOVE! is initializing");
      Version.printVersion();

      System.err.println("[MOVE] - Connecting to host: " + Constants.getServer());

      //Fill in the constants for ANTS connection.
      Properties props = new Properties();
      // Every key of move.properties goes to the session, so each transport finds its own.
      java.io.InputStream propsIn = new URL(getCodeBase(), "move.properties").openStream();
      try {
        props.load(propsIn);
      }
      finally {
        propsIn.close();
      }
      // Values put here replace any same-named keys from the file. SERVER and NSPORT get the
      // values Constants already read, and PLACESERVER, THINGSERVER and USERSERVER get the derived
      // rmi URLs.
      props.put(Constants.WORLD, worldName);
      props.put(Constants.PLACE, placeName);
      props.put(Constants.NSPORT, Constants.getNSPort());
      props.put(Constants.ANTSCLASS, Constants.getAntsClass());
      props.put(Constants.PLACESERVER, Constants.getPlaceGatewayRMIId());
      props.put(Constants.THINGSERVER, Constants.getThingGatewayRMIId());
      props.put(Constants.USERSERVER, Constants.getUserGatewayRMIId());
      props.put(Constants.SERVER, Constants.getServer());
      // BASE carries the codebase string that Constants stored as its path.
      props.put("BASE", Constants.getPath());
      props.put(Constants.USER, username);
      props.put(Constants.ROLE, roleName);

      //Get the connection and initialize the models.
      session = SessionFactory.createSession(props);
      // The Place gets the same properties as the session, and it must join before addUsers and
      // loadModels query it.
      MOVEPlace = new Place(session, props);
      MOVEPlace.join();

      new PlaceParser(MOVEPlace);

      /*Start the ping responder*/
      pingThread = new PingResponder(username, MOVEPlace);

      addUsers();
    }
    catch (Exception e) {
      System.err.println("Exception trying to connect: (MOVECoreApplet.connect())");
      e.printStackTrace();
      return;
    }

    try {
      // The browser lookup and addObjects below run only when the connection above succeeded.
      Thread.sleep(2000);
    }
    catch (InterruptedException e) {
    }

    // Everything addObjects builds needs this Browser: the root node, the avatar properties, the
    // views and the NavInfo setup.
    browser = Browser.getBrowser((Applet) this);
    addObjects();
  }

  /**
   * Appends each user name from the joined place to the list widget. A null Vector leaves the list
   * unchanged, and any entry that is not a String makes the cast throw.
   */
  public void addUsers() {
    Vector list = MOVEPlace.getUsers();
    Enumeration enumeration;

    if (list != null) {
      enumeration = list.elements();
      while (enumeration.hasMoreElements()) {
        chatUsers.add((String) enumeration.nextElement());
      }
    }
  }

  public void addObjects() {


    try {
      // The chat model and window come first because the catch block and the later console
      // messages write through chatWin.
      chatObject = new ChatModel(MOVEPlace);  // chatObject from now on
      chatWin = new ChatWindow(chatObject, chatField, chatArea, chatUsers, MOVEPlace);

      // now the ChatWindow is done, talk to user
      chatWin.consoleMessage("Welcome to MOVE!");
      chatWin.consoleMessage("Multiuser Oriented Virtual Environments");
      chatWin.consoleMessage("-----------------------------------------------------------------------------------");

      // Now let's play with the ROOT
      // instanciate the DynamicObject specifying its node, browser and type
      root = new DynamicObject(placeName, browser, "ROOT");


      /*Avatar Configuration*/
      //Construct a substructure for the properties needed by AvatarControl class.
      Hashtable avtProps = new Hashtable();
      // CLASS and SRC name the model for AvatarControl, while the other entries pass live objects
      // rather than text.
      avtProps.put("CLASS", "AvatarControl");
      avtProps.put("SRC", "MOVEAvatars");
      avtProps.put("browser", browser);
      avtProps.put("root", root);
      avtProps.put("avatar", avatar);
      avtProps.put("chatWin", chatWin);
      avtProps.put("codeBase", this.getCodeBase().toString());

      avatarCtrl = new AvatarControl(MOVEPlace, avtProps);

      //Construct a substructure for the properties needed by Avatar class.
      Hashtable MOVEAvatarsProps = new Hashtable();
      MOVEAvatarsProps.put("CLASS", "Avatar");
      MOVEAvatarsProps.put("SRC", "MOVEAvatars");
      MOVEAvatarsProps.put("USER", username);
      MOVEAvatarsProps.put("greetButton", greetButton);
      MOVEAvatarsProps.put("danceButton", addDocButton);

      avtMovs = new AvatarMovsModel(MOVEPlace, MOVEAvatarsProps);

      new Hashtable();

      // One models table is shared by ViewEngine and TeacherViews, so both work from the same
      // loaded models.
      Hashtable models = MOVEPlace.loadModels();

      Hashtable viewProps = new Hashtable();
      viewProps.put("browser", browser);
      viewProps.put("models", models);
      viewProps.put("place", MOVEPlace);
      viewProps.put("root", root);
      viewProps.put("chatWin", chatWin);
      // ViewEngine also receives the applet itself under the MOVECoreApplet key.
      viewProps.put("MOVECoreApplet", this);

      ViewEngine eng = new ViewEngine(viewProps);
      eng.loadViews();

      dynamicObjectsUIVector = new TeacherViews(MOVEPlace, chatWin, models).getTeacherViews();
    }
    catch (Exception e) {
      chatWin.consoleMessage("Exception: " + e);
      e.printStackTrace();
    }


    // Now the container...
    dObjCont = new DObjectContainer(dynamicObjectsUIVector, p);

    chatWin.consoleMessage("MOVE! Initialized OK.");
    chatWin.consoleMessage("-----------------------------------------------------------------------------------");

    // When navigation is allowed, the scene's node named NavInfo is switched to WALK at speed 0.5,
    // so the scene must define that node. Setting navigationAllowed to false before this point
    // leaves the browser's navigation as it was.
    if (navigationAllowed) {
      String type[] = new String[1];
      type[0] = "WALK";
      ((EventInMFString) browser.getNode("NavInfo").getEventIn("set_type")).setValue(type);
      ((EventInSFFloat) browser.getNode("NavInfo").getEventIn("set_speed")).setValue(0.5F);
    }
  }

}
