package ants.move.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ants.move.core.Constants;
import ants.move.core.MoveServers;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import org.junit.Test;

/**
 * The builder engine creates a place and writes its .wrl from proto.wrl; the builder applet adds a
 * table to it and generates it again.
 */
public class MOVEBuilderAppletTest {

  @Test
  public void anAddedObjectIsStoredAndWritten() throws Exception {
    File codebase = MoveServers.start();
    MOVEBuilderRemote engine = (MOVEBuilderRemote) Naming.lookup(Constants.getMoveBuilderRMIId());
    assertEquals("create", engine.create3DPlace("campus", "hall", "ana", "", "room"));
    File place = new File(codebase, "worlds/campus/hall/hall.wrl");
    String proto = new String(Files.readAllBytes(new File(codebase, "resources/util/proto.wrl").toPath()), "UTF-8");
    String wrl = new String(Files.readAllBytes(place.toPath()), "UTF-8");
    assertTrue(wrl.startsWith(proto + "# ROOM hall\n"));
    assertTrue(wrl.contains("Inline {url \"../../../resources/things/places/room/main.wrl\"}"));
    assertTrue(engine.getWorlds().contains("campus"));
    assertTrue(engine.getPlaces("campus").contains("hall"));

    Properties params = new Properties();
    params.put("worldKey", "campus");
    params.put("placeKey", "hall");
    params.put("userRole", "teacher");
    params.put("userLogin", "ana");
    params.put("placeType", "room");
    params.put("vrml", "worlds/campus/hall/hall.wrl");
    MOVEBuilderApplet builder = new MOVEBuilderApplet();
    MoveServers.host(builder, params);
    builder.init();

    builder.choiceList.select("table");
    builder.mousePressed(new MouseEvent(builder, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 40, 1, false)); // Add
    builder.mousePressed(new MouseEvent(builder, MouseEvent.MOUSE_PRESSED, 0, 0, 50, 15, 1, false)); // Generate

    wrl = new String(Files.readAllBytes(place.toPath()), "UTF-8");
    assertTrue(wrl, wrl.contains("# STATIC OBJECT table\n"));
    assertTrue(wrl.contains("Inline {url \"../../../resources/things/table.wrl\"}"));
    // A load shows the static objects; the tools' models stay at their default place and do not.
    Vector names = new Vector();
    for (Enumeration e = engine.load3DPlace("campus", "hall", "", "", "room").getItems(); e.hasMoreElements();) {
      names.add(((Item) e.nextElement()).getName());
    }
    assertEquals(Arrays.asList("main", "table"), names);
  }

  /** Before an item is added the arrows do nothing, and the axis chosen then turns the next item. */
  @Test
  public void theAxisChosenBeforeAnItemTurnsIt() throws Exception {
    File codebase = MoveServers.start();
    ((MOVEBuilderRemote) Naming.lookup(Constants.getMoveBuilderRMIId())).create3DPlace("campus", "hall", "ana", "", "room");
    Properties params = new Properties();
    params.load(Files.newInputStream(new File(codebase, "builder.properties").toPath()));
    MOVEBuilderApplet builder = new MOVEBuilderApplet();
    MoveServers.host(builder, params);
    builder.init();

    builder.mousePressed(new MouseEvent(builder, MouseEvent.MOUSE_PRESSED, 0, 0, 40, 90, 1, false)); // Up
    builder.mousePressed(new MouseEvent(builder, MouseEvent.MOUSE_PRESSED, 0, 0, 50, 190, 1, false)); // y axis
    builder.choiceList.select("table");
    builder.mousePressed(new MouseEvent(builder, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 40, 1, false)); // Add
    builder.mousePressed(new MouseEvent(builder, MouseEvent.MOUSE_PRESSED, 0, 0, 60, 210, 1, false)); // Rotate
    assertTrue(Arrays.equals(new float[] {0, 1, 0, 0.2f}, builder.itemSelected.getRotation()));
  }

  /** In the applet host, started in the codebase as the README does, the choice list is laid out. */
  @Test
  public void theAppletHostLaysOutTheChoiceList() throws Exception {
    File codebase = MoveServers.start();
    ((MOVEBuilderRemote) Naming.lookup(Constants.getMoveBuilderRMIId())).create3DPlace("campus", "hall", "ana", "", "room");
    File log = new File(codebase, "host.log");
    Process host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        getClass().getName()).directory(codebase).redirectErrorStream(true).redirectOutput(log).start();
    host.waitFor();
    String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    assertTrue(out, out.matches("(?s).*choice list [1-9][0-9]*x[1-9][0-9]*\n.*"));
  }

  /** The builder in browser.AppletHost; prints the size of its choice list. */
  public static void main(String[] args) throws Exception {
    browser.AppletHost.main(new String[] {MOVEBuilderApplet.class.getName(), "builder.properties"});
    Dimension size = ((MOVEBuilderApplet) Frame.getFrames()[0].getComponent(0)).choiceList.getSize();
    System.out.println("choice list " + size.width + "x" + size.height);
    System.exit(0);
  }
}
