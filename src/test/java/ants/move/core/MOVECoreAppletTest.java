package ants.move.core;

import static org.junit.Assert.assertTrue;

import ants.core.Thing;
import ants.move.builder.MOVEBuilderRemote;
import ants.move.core.models.audio.AudioModel;
import ants.move.core.models.simulation3D.Simulation3DModel;
import ants.move.ejb.ThingManagerHome;
import java.awt.Component;
import java.awt.TextArea;
import java.io.File;
import java.rmi.Naming;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import javax.naming.InitialContext;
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

  static File codebase;
  static MOVECoreApplet ana;
  static MOVECoreApplet ben;

  @BeforeClass
  public static void clients() throws Exception {
    codebase = MoveServers.start();
    ((MOVEBuilderRemote) Naming.lookup(Constants.getMoveBuilderRMIId())).create3DPlace("campus", "hall", "ana", "", "room");
    assertTrue(new File(codebase, "worlds/campus/hall/hall.wrl").exists());
    ana = applet("ana", "teacher");
    ben = applet("ben", "student");
  }

  /** A client in a page whose codebase is the servers' and whose world is the place's .wrl. */
  static MOVECoreApplet applet(String user, String role) throws Exception {
    Properties params = new Properties();
    params.put("worldKey", "campus");
    params.put("placeKey", "hall");
    params.put("userLogin", user);
    params.put("userRole", role);
    params.put("placeType", "room");
    params.put("avatar", "avatar.zip");
    params.put("vrml", "worlds/campus/hall/hall.wrl");
    MOVECoreApplet applet = new MOVECoreApplet();
    MoveServers.host(applet, params);
    applet.init();
    return applet;
  }

  static String chat(MOVECoreApplet applet) {
    for (Component c : applet.getComponents()) {
      if (c instanceof TextArea) {
        return ((TextArea) c).getText();
      }
    }
    return null;
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(100)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  /** Whether a node of the world, or of what it holds, has the field value given. */
  static boolean shows(Browser browser, String field, Object value) {
    return shows(browser.getNode("ROOT"), field, value);
  }

  static boolean shows(Node node, String field, Object value) {
    if (Objects.deepEquals(node.get(field), value)) {
      return true;
    }
    Object children = node.get("children");
    for (int i = 0; children instanceof Node[] && i < ((Node[]) children).length; i++) {
      if (((Node[]) children)[i] != null && shows(((Node[]) children)[i], field, value)) {
        return true;
      }
    }
    return false;
  }

  /** The model of a tool in the place. */
  static Thing model(MOVECoreApplet applet, String tool) {
    return (Thing) applet.MOVEPlace.getModel(tool + "_0_hall");
  }

  @Test
  public void clientsChat() throws Exception {
    ana.chatObject.sendMsg("hello ben");
    await(() -> chat(ben).contains("ana: hello ben\n"));
    ben.chatObject.sendPrivateMsg("ana", "hello ana");
    await(() -> chat(ana).contains("MESSAGE FROM ben:  hello ana\n"));
  }

  @Test
  public void eachSeesTheOthersAvatarMove() throws Exception {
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
    assertTrue(chat(ana).split(views)[1].split("\n")[0].trim().split(" ").length == 12);
    assertTrue(chat(ana).split("Teacher Views: ")[1].split("\n")[0].trim().split(" ").length == 9);
    assertTrue(chat(ben).contains("Teacher Views: \n"));

    ((Simulation3DModel) model(ana, "s3d.v01")).moveS3D("1 2 3");
    await(() -> shows(ben.browser, "translation", new float[] {1, 2, 3}));

    ((ThingManagerHome) new InitialContext().lookup("java:comp/env/ThingManagerBean")).create()
        .createThing("song", "song", "hall", "audio.v01").setProperty("fileName", "song.wav");
    model(ana, "audio.v01").setProperty("audioThing", "song");
    ((AudioModel) model(ana, "audio.v01")).controlAudio(true);
    await(() -> shows(ben.browser, "src", new String[] {"song.wav"}));
  }
}
