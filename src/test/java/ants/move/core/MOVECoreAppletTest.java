/*
 * Starts the shared servers once, has the builder create the hall place, and opens two client
 * applets, a teacher and a student, held in static fields for every test. A test acts through one
 * client's chat object, VRML browser or a tool's model, then polls the other client with await
 * until the change appears, failing after ten seconds. The shows helpers search a scene graph
 * recursively for a field value. thing creates the server records, through the ThingManager bean,
 * that a tool's model is then pointed at by id.
 */
package ants.move.core;

import static org.junit.Assert.assertTrue;

import ants.core.Thing;
import ants.move.builder.MOVEBuilderRemote;
import ants.move.core.models.audio.AudioModel;
import ants.move.core.models.simulation3D.Simulation3DModel;
import ants.move.core.models.banner.BannerModel;
import ants.move.core.models.camera.CameraModel;
import ants.move.core.models.doc.DocModel;
import ants.move.core.models.hook.HookModel;
import ants.move.core.models.object.ObjectModel;
import ants.move.core.models.slides.SlidesModel;
import ants.move.core.models.url.UrlModel;
import ants.move.core.models.videoStream.VideoStreamModel;
import ants.move.core.models.videoStream2.VideoStream2Model;
import ants.move.core.models.voter.VoterModel;
import ants.move.ejb.ThingManagerHome;
import java.awt.Component;
import java.awt.TextArea;
import java.io.File;
import java.rmi.Naming;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInSFVec3f;

/**
 * Two clients, a teacher and a student, in the place the builder made: they chat, see each
 * other's avatar move and load the components of the place's tools.
 */
public class MOVECoreAppletTest {

  /**
   * Set once in clients and read by every test; the codebase is the folder returned by
   * MoveServers.start.
   */
  static File codebase;
  static MOVECoreApplet ana;
  static MOVECoreApplet ben;

  /**
   * Runs once before all tests; the place must exist before the applets init, since their vrml
   * parameter names its .wrl file.
   */
  @BeforeClass
  public static void clients() throws Exception {
    codebase = MoveServers.start();
    ((MOVEBuilderRemote) Naming.lookup(Constants.getMoveBuilderRMIId())).create3DPlace("campus", "hall", "ana", "", "room");
    // Fails here if the builder wrote no world file, before any applet tries to load it.
    assertTrue(new File(codebase, "worlds/campus/hall/hall.wrl").exists());
    // ana is the teacher and ben the student; the view counts asserted later differ by this role
    // split.
    ana = applet("ana", "teacher");
    ben = applet("ben", "student");
  }

  /** A client in a page whose codebase is the servers' and whose world is the place's .wrl. */
  static MOVECoreApplet applet(String user, String role) throws Exception {
    // These values are what the applet reads through the stub's getParameter once host has
    // installed it.
    Properties params = new Properties();
    params.put("worldKey", "campus");
    params.put("placeKey", "hall");
    params.put("userLogin", user);
    params.put("userRole", role);
    params.put("placeType", "room");
    params.put("avatar", "avatar.zip");
    params.put("vrml", "worlds/campus/hall/hall.wrl");
    MOVECoreApplet applet = new MOVECoreApplet();
    // host must precede init so that parameters, codebase and applet context already answer from
    // the stub.
    MoveServers.host(applet, params);
    applet.init();
    return applet;
  }

  /**
   * Takes the first TextArea among the applet's direct components as its chat log; returns null if
   * there is none.
   */
  static String chat(MOVECoreApplet applet) {
    for (Component c : applet.getComponents()) {
      if (c instanceof TextArea) {
        return ((TextArea) c).getText();
      }
    }
    return null;
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Checks the condition, then sleeps 100 ms between checks; once 10000 ms have passed without
    // it holding, the assertion fails, so a condition true on the third check returns after about
    // 200 ms.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(100)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  /** Whether a node of the world, or of what it holds or shows, has the field value given. */
  static boolean shows(Browser browser, String field, Object value) {
    // The search starts at the node named ROOT and follows children and geometry from there.
    return shows(browser.getNode("ROOT"), field, value);
  }

  static boolean shows(Node node, String field, Object value) {
    // deepEquals compares arrays element by element, so float[] {3, 0, 4} matches a separate array
    // with the same numbers.
    if (Objects.deepEquals(node.get(field), value)) {
      return true;
    }
    Object children = node.get("children");
    // Recurses only while children is a Node[]; null entries are skipped rather than followed.
    for (int i = 0; children instanceof Node[] && i < ((Node[]) children).length; i++) {
      if (((Node[]) children)[i] != null && shows(((Node[]) children)[i], field, value)) {
        return true;
      }
    }
    // A node's geometry is searched after its children, so a field such as string on a shape's
    // text is found too.
    return node.get("geometry") instanceof Node && shows((Node) node.get("geometry"), field, value);
  }

  /** The model of a tool in the place. */
  static Thing model(MOVECoreApplet applet, String tool) {
    // Model keys join the tool id, "_0_" and the place key, e.g. "s3d.v01_0_hall".
    return (Thing) applet.MOVEPlace.getModel(tool + "_0_hall");
  }

  @Test
  public void clientsChat() throws Exception {
    // The broadcast should reach ben prefixed "ana: "; the private reply reaches ana under a
    // "MESSAGE FROM ben:" header.
    ana.chatObject.sendMsg("hello ben");
    await(() -> chat(ben).contains("ana: hello ben\n"));
    ben.chatObject.sendPrivateMsg("ana", "hello ana");
    await(() -> chat(ana).contains("MESSAGE FROM ben:  hello ana\n"));
  }

  @Test
  public void eachSeesTheOthersAvatarMove() throws Exception {
    // Moving ben's viewpoint must show up in ana's scene as a translation with the same three
    // values.
    float[] there = {3, 0, 4};
    ((EventInSFVec3f) ben.browser.getNode("PS").getEventIn("position")).setValue(there);
    await(() -> shows(ana.browser, "translation", there));
    float[] here = {-2, 0, -1};
    ((EventInSFVec3f) ana.browser.getNode("PS").getEventIn("position")).setValue(here);
    await(() -> shows(ben.browser, "translation", here));
  }

  @Test
  public void theComponentsOfThePlaceLoadAndReact() throws Exception {
    String views = "VRML Views: ";
    assertTrue(chat(ana), chat(ana).contains(views));
    // Counts the space-separated names on the rest of the "VRML Views: " line: 12 for the teacher,
    // then 9 teacher views, while the student's teacher-view line is empty.
    assertTrue(chat(ana).split(views)[1].split("\n")[0].trim().split(" ").length == 12);
    assertTrue(chat(ana).split("Teacher Views: ")[1].split("\n")[0].trim().split(" ").length == 9);
    assertTrue(chat(ben).contains("Teacher Views: \n"));

    ((Simulation3DModel) model(ana, "s3d.v01")).moveS3D("1 2 3");
    // moveS3D takes the position as text; "1 2 3" should reach ben's scene as the translation {1,
    // 2, 3}.
    await(() -> shows(ben.browser, "translation", new float[] {1, 2, 3}));

    thing("song", "audio.v01", "fileName", "song.wav");
    model(ana, "audio.v01").setProperty("audioThing", "song");
    ((AudioModel) model(ana, "audio.v01")).controlAudio(true);
    await(() -> shows(ben.browser, "src", new String[] {"song.wav"}));

    thing("stream", "videoStream.v01", "url", "stream.mpg");
    ((VideoStreamModel) model(ana, "videoStream.v01")).setVideoStream("stream");
    await(() -> shows(ana.browser, "tex", new String[] {"stream.mpg"}));

    thing("stream2", "videoStream.v02", "url", "stream2.mpg");
    ((VideoStream2Model) model(ana, "videoStream.v02")).setVideoStream("stream2");
    await(() -> shows(ben.browser, "tex", new String[] {"stream2.mpg"}));

    // Indexed properties here are set from 1 up to the size property, so a banner of size 1 has
    // its image at index 1.
    thing("ads", "banner.v01", "bannerSize", "1").setIndexedProperty("images", "ad.gif", 1);
    ((BannerModel) model(ana, "banner.v01")).setBannerThing("ads");
    await(() -> shows(ben.browser, "tex", new String[] {"ad.gif"}));

    ants.move.ejb.Thing deck = thing("deck", "slides.v05", "slidesSize", "2");
    deck.setIndexedProperty("slides", "one.gif", 1);
    deck.setIndexedProperty("slides", "two.gif", 2);
    ((SlidesModel) model(ana, "slides.v05")).setSlidesThing("deck");
    // Waits for the first slide before nextPicture, so the step goes from one.gif to two.gif and
    // not from a set still loading.
    await(() -> ((SlidesModel) model(ana, "slides.v05")).getPicture().equals("one.gif"));
    ((SlidesModel) model(ana, "slides.v05")).nextPicture();
    await(() -> shows(ben.browser, "tex", new String[] {"two.gif"}));

    // Counts start at 0 with usersList "----"; ben's scene should show "Topic: " followed by the
    // thing's description.
    thing("poll", "votation.v01", "yes", "0", "no", "0", "unknown", "0", "usersList", "----").setDescription("lunch?");
    ((VoterModel) model(ana, "votation.v01")).setVoterThing("poll");
    await(() -> shows(ben.browser, "string", new String[] {"Topic: lunch?"}));

    ((CameraModel) model(ana, "camera.v01")).setBind(true);
    // Binding the camera in ana's client should set ben's NavInfo type to NONE; it is unbound
    // right after.
    await(() -> Objects.deepEquals(ben.browser.getNode("NavInfo").get("type"), new String[] {"NONE"}));
    ((CameraModel) model(ana, "camera.v01")).setBind(false);

    ((HookModel) model(ana, "hook.v01")).movement(new float[] {7, 1, 7}, new float[] {0, 1, 0, 1});
    // The hook's new position should reach ben's scene as a position field.
    await(() -> shows(ben.browser, "position", new float[] {7, 1, 7}));

    // The same name, value pairs serve all three things; after each model loads, catches and
    // deploys its thing, ben's browser must define a node named by each thing id.
    String[] pose = {"catched", "false", "owner", "ana", "fileName", "paper.pdf", "translation", "1 0 1", "rotation", "0 1 0 0", "scale", "1 1 1"};
    thing("site", "url.v01", pose);
    ((UrlModel) model(ana, "url.v01")).loadThing("site");
    ((UrlModel) model(ana, "url.v01")).catchThing("site");
    ((UrlModel) model(ana, "url.v01")).deployThing("site");
    thing("vase", "object.v01", pose);
    ((ObjectModel) model(ana, "object.v01")).loadThing("vase");
    ((ObjectModel) model(ana, "object.v01")).catchThing("vase");
    ((ObjectModel) model(ana, "object.v01")).deployThing("vase");
    thing("paper", "doc.v01", pose);
    ((DocModel) model(ana, "doc.v01")).loadThing("paper");
    ((DocModel) model(ana, "doc.v01")).catchThing("paper");
    ((DocModel) model(ana, "doc.v01")).deployThing("paper");
    await(() -> defines(ben.browser, "site") && defines(ben.browser, "vase") && defines(ben.browser, "paper"));
  }

  /** A page without the applet's parameters: init joins nothing, and closing it still stops. */
  @Test
  public void anAppletThatJoinedNothingStops() throws Exception {
    // With no parameters every getParameter returns null; the test only needs init and stop to
    // return without throwing.
    MOVECoreApplet applet = new MOVECoreApplet();
    MoveServers.host(applet, new Properties());
    applet.init();
    applet.stop();
  }

  /** A voter sees a share as a colour from red to green, and pressing CONTROL leaves the vote open. */
  @Test
  public void aVoterSeesTheSharesAndKeepsTheVoteAfterControl() throws Exception {
    // yes 1, no 1 and unknown 2 make 4 votes, so yes holds a quarter of them.
    thing("ballot", "votation.v01", "yes", "1", "no", "1", "unknown", "2", "usersList", "----").setDescription("tea?");
    ((VoterModel) model(ana, "votation.v01")).setVoterThing("ballot");
    await(() -> shows(ben.browser, "string", new String[] {"Topic: tea?"}));
    Node[] children = (Node[]) ben.browser.getNode("ROOT").get("children");
    int control = 0;
    // Finds the first ROOT child holding the CONTROL text that is followed by a Script node; that
    // child is the voting board and the next one its script.
    while (!shows(children[control], "string", new String[] {"CONTROL"}) || !children[control + 1].getType().equals("Script")) {
      control++;
    }
    Node board = children[control];
    // The yes bar is the first child of the board's sixth child.
    Node yesBar = ((Node[]) ((Node[]) board.get("children"))[5].get("children"))[0];
    Node material = (Node) ((Node) yesBar.get("appearance")).get("material");
    // The colour expected for the yes bar with its one-in-four share, moving from red toward
    // green.
    await(() -> Objects.deepEquals(material.get("diffuseColor"), new float[] {0.75f, 0.25f, 0}));
    await(() -> shows(board, "enabled", Boolean.TRUE));
    // Setting eOut on the script stands for pressing CONTROL; the board must still be enabled
    // straight afterwards.
    children[control + 1].set("eOut", Boolean.TRUE);
    assertTrue(shows(board, "enabled", Boolean.TRUE));
  }

  /** After the last slide of a set, a shorter set loads with no slide shown, and > shows its first. */
  @Test
  public void aShorterSimulationSetStartsBeforeItsFirstSlide() throws Exception {
    Simulation3DModel s3d = (Simulation3DModel) model(ana, "s3d.v01");
    ants.move.ejb.Thing big = thing("big", "s3d.v01", "3DslidesSize", "3");
    for (int i = 1; i <= 3; i++) {
      big.setIndexedProperty("3Dslides", "big" + i + ".wrl", i);
    }
    thing("small", "s3d.v01", "3DslidesSize", "1").setIndexedProperty("3Dslides", "small.wrl", 1);
    // big is shown and moved to its third and last slide before the switch, so small (one slide)
    // starts from a position past its own end.
    s3d.load3dSimulation("big");
    s3d.lastS3D();
    s3d.setS3DThing("small");
    // The literal comes first because slide returns null while the index lies past the set; the
    // wait needs an empty slide and the thing switched to small.
    await(() -> "".equals(slide(s3d)) && "small".equals(s3d.getS3DThing().getThingId()));
    s3d.nextS3D();
    await(() -> "small.wrl".equals(slide(s3d)));
  }

  /** The model's current slide, or null while it points past its set. */
  static String slide(Simulation3DModel s3d) {
    try {
      // An index past the set throws ArrayIndexOutOfBoundsException, which becomes null so await
      // keeps polling.
      return s3d.getCurrent3DSlide();
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }

  /** A thing of a tool in the place, with the properties given as name, value pairs. */
  static ants.move.ejb.Thing thing(String id, String tool, String... properties) throws Exception {
    // Each call gets a new ThingManager from its home in the server's naming; the id serves as
    // both first arguments, with place "hall" and the tool given.
    ants.move.ejb.Thing thing = ((ThingManagerHome) MoveServers.beans().lookup("ThingManagerBean")).create()
        .createThing(id, id, "hall", tool);
    // Properties are read as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
    // on the last name.
    for (int i = 0; i < properties.length; i += 2) {
      thing.setProperty(properties[i], properties[i + 1]);
    }
    return thing;
  }

  static boolean defines(Browser browser, String name) {
    try {
      // An unknown name may throw IllegalArgumentException instead of returning null; both count
      // as not defined.
      return browser.getNode(name) != null;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }
}
