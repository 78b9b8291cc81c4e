/*
 * Tests places of the "campus" world from end to end. servers() starts the move servers once, then
 * copies the shipped world and Elvin bus files into a temp directory, pointing the bus port at the
 * one given by Constants.getNSPort. join builds a Place from a property table through
 * PlaceFactory. It adds a listener that turns each callback into one line of text on a queue, then
 * joins the place. Tests read those lines with next. Each test uses its own place name, so events
 * from one test do not reach another.
 */
package ants.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ants.core.rmi.ThingGateway;
import ants.move.builder.MOVEBuilderRemote;
import ants.move.core.Constants;
import ants.move.core.MoveServers;
import ants.move.ejb.ThingManagerHome;
import ants.move.ejb.User;
import ants.move.ejb.UserManagerHome;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;

/** Places of one world over the bus and the gateways, as PlaceFactory makes them. */
public class PlaceTest {

  /**
   * This is the temp directory as a URI. Every place gets it as BASE, so the copied world and bus
   * files are read from there.
   */
  static String base;

  /** The shipped world and bus files, the bus pointed at the test router. */
  @BeforeClass
  public static void servers() throws Exception {
    File codebase = MoveServers.start();
    Path dir = Files.createTempDirectory("world");
    Files.createDirectories(dir.resolve("campus"));
    Files.createDirectories(dir.resolve("bus"));
    Files.copy(Paths.get("007_core/conf/campus/campus.properties"), dir.resolve("campus/campus.properties"));
    String bus = new String(Files.readAllBytes(Paths.get("007_core/conf/bus/elvin.properties")), "UTF-8");
    // Only the exact text "ants.comm.port=2917" is rewritten. A port line written any other way
    // stays unchanged.
    Files.write(dir.resolve("bus/elvin.properties"),
        bus.replace("ants.comm.port=2917", "ants.comm.port=" + Constants.getNSPort()).getBytes("UTF-8"));
    base = dir.toUri().toString();
  }

  /** A place of the world campus, joined by user, whose events are queued as text. */
  static Place join(String place, String user, BlockingQueue<String> events) throws Exception {
    Hashtable props = new Hashtable();
    props.put("WORLD", "campus");
    props.put("BASE", base);
    props.put("PLACE", place);
    props.put("USER", user);
    props.put("ROLE", "teacher");
    props.put("PLACESERVER", Constants.getPlaceGatewayRMIId());
    props.put("THINGSERVER", Constants.getThingGatewayRMIId());
    props.put("USERSERVER", Constants.getUserGatewayRMIId());
    Place p = PlaceFactory.createPlace(props);
    // The bus name comes from the copied world files, so this checks that the Elvin bus was
    // chosen.
    assertEquals("elvin", p.getBus());
    p.addPlaceListener(new PlaceListener() {
      public void userJoined(String u) {
        events.add("joined " + u);
      }

      public void userLeft(String u) {
        events.add("left " + u);
      }

      public void onMessage(Hashtable msg) {
        // Messages become "TO USER: MSG", so ben sending "hi" to everyone reads "ALL ben: hi".
        events.add(msg.get("TO") + " " + msg.get("USER") + ": " + msg.get("MSG"));
      }

      public void usersChanged(String users) {
        events.add("users " + users);
      }
    });
    p.join();
    return p;
  }

  static String next(BlockingQueue<String> events) throws InterruptedException {
    // poll returns null after 10 s without an event, so a missing event fails the assertEquals
    // that follows as a null.
    return events.poll(10, TimeUnit.SECONDS);
  }

  @Test
  public void usersJoinTalkAndLeave() throws Exception {
    BlockingQueue<String> ana = new LinkedBlockingQueue<String>();
    BlockingQueue<String> ben = new LinkedBlockingQueue<String>();
    Place a = join("talk", "ana", ana);
    Place b = join("talk", "ben", ben);
    // ana joined first, so the first event she gets is ben's join.
    assertEquals("joined ben", next(ana));
    assertEquals(2, a.getUsers().size());
    assertTrue(b.getUsers().contains("ana"));

    b.send("hi");
    assertEquals("ALL ben: hi", next(ana));
    String first = next(ben); // ana's own JOIN may still be on the bus when ben subscribes
    // If ben's first event was ana's join, the message is the next one. Either way the message
    // must be "ALL ben: hi".
    assertEquals("ALL ben: hi", "joined ana".equals(first) ? next(ben) : first);
    // The TO field shows how each message was addressed. send2Others gives REST and send2 gives
    // the addressee's name.
    b.send2Others("to the rest");
    b.send2("ana", "to ana");
    b.send2("ben", "to ben");
    assertEquals("REST ben: to the rest", next(ana));
    assertEquals("ana ben: to ana", next(ana));
    assertEquals("ben ben: to ben", next(ben));
    // ben sees neither the message to the rest nor the one to ana, so his queue stays empty for
    // half a second.
    assertNull(ben.poll(500, TimeUnit.MILLISECONDS));

    // "who" returns the list of users as text.
    assertEquals("Online users: \nana\nben\n", new PlaceCommand(a).parseCommand("who"));
    // A command that is not recognised returns an empty string and is sent to the others, so ben
    // receives it as REST.
    assertEquals("", new PlaceCommand(a).parseCommand("wave to all"));
    assertEquals("REST ana: wave to all", next(ben));

    b.leave();
    assertEquals("left ben", next(ana));
    assertFalse(a.getUsers().contains("ben"));
  }

  @Test
  public void aBannedUserLeaves() throws Exception {
    BlockingQueue<String> ana = new LinkedBlockingQueue<String>();
    Place a = join("ban", "ana", ana);
    join("ban", "ben", new LinkedBlockingQueue<String>());
    assertEquals("joined ben", next(ana));
    // The ban is an ordinary message table naming the class, the method and the target user, and
    // ana sends it through her place.
    Hashtable ban = new Hashtable();
    ban.put("CLASS", "PLACE");
    ban.put("METHOD", "BAN");
    ban.put("TARGET", "ben");
    a.send(ban);
    assertEquals("left ben", next(ana));
    // After ben leaves, ana is the only user left in the place.
    assertEquals(1, a.getUsers().size());
  }

  /** A property set through one place's thing is stored and announced to the other's. */
  @Test
  public void thingPropertiesAreSharedThroughTheGateway() throws Exception {
    ((ThingManagerHome) MoveServers.beans().lookup("ThingManagerBean")).create()
        .createThing("board", "board", "things", "doc.v01");
    Place a = join("things", "ana", new LinkedBlockingQueue<String>());
    Place b = join("things", "ben", new LinkedBlockingQueue<String>());
    // This is ben's copy of the first doc.v01 thing in the place. The listener added below records
    // every change that reaches it.
    Thing seen = (Thing) b.getThings("doc.v01").firstElement();
    BlockingQueue<String> changes = new LinkedBlockingQueue<String>();
    seen.addPropertyChangeListener(e -> changes.add(e.getPropName() + "=" + e.getPropValue()));

    Thing board = new Thing();
    // A separate Thing is bound to ana's place and to the thing gateway found through RMI, so its
    // changes go through the gateway.
    board.init(new ANTSContext(a, "board"), (ThingGateway) Naming.lookup(Constants.getThingGatewayRMIId()));
    assertEquals("board", board.getName());
    board.setProperty("color", "red");
    // The change made through ana's thing reaches ben's copy, both as an event and in its stored
    // value.
    assertEquals("color=red", next(changes));
    assertEquals("red", seen.getProperty("color"));
    // votes had no value before, so incrementing it announces 1.
    board.incrementProperty("votes");
    assertEquals("votes=1", next(changes));
  }

  /** A property of a thing that is not stored is refused, not passed as set. */
  @Test(expected = RemoteException.class)
  public void aPropertyOfAThingThatIsNotStoredIsRefused() throws Exception {
    ((ThingGateway) Naming.lookup(Constants.getThingGatewayRMIId())).setProperty("nothing", "color", "red");
  }

  /** A thing goes into the user's bag once, which the User bean keeps. */
  @Test
  public void aThingGoesIntoTheUsersBagOnce() throws Exception {
    Place a = join("bag", "ana", new LinkedBlockingQueue<String>());
    a.addToBag("board");
    // The second add of the same thing leaves BagSize at "1", kept as a string in the User bean.
    a.addToBag("board");
    User ana = ((UserManagerHome) MoveServers.beans().lookup("UserManagerBean")).create().getUser("ana");
    assertEquals("1", ana.getProperty("BagSize"));
    assertEquals("board", ana.getIndexedProperty("Bag", 0));
  }

  /** The models of the tools the builder put in a place, and who may use them. */
  @Test
  public void aBuiltPlaceLoadsTheModelsOfItsTools() throws Exception {
    ((MOVEBuilderRemote) Naming.lookup(Constants.getMoveBuilderRMIId())).create3DPlace("campus", "hall", "ana", "", "room");
    // The builder creates the hall, with ana named in the call, before anyone joins it.
    Place a = join("hall", "ana", new LinkedBlockingQueue<String>());
    Hashtable models = a.loadModels();
    // The hall yields 12 models. Each key is a 7-element vector whose element 0 is the model's
    // class name and element 1 its id. getModel must return the very same instance that is held in
    // the table.
    assertEquals(12, models.size());
    for (Object key : models.keySet()) {
      Vector v = (Vector) key;
      assertEquals(7, v.size());
      assertTrue(a.getModel((String) v.elementAt(1)) == models.get(v));
      assertEquals(v.elementAt(0), models.get(v).getClass().getName());
    }
    // ana, named when the hall was built, may use s3d.v01. ben, joining the same hall, may not.
    assertTrue(a.hasPermission("s3d.v01"));
    assertFalse(join("hall", "ben", new LinkedBlockingQueue<String>()).hasPermission("s3d.v01"));
  }
}
