package ants.move.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ants.move.core.Constants;
import ants.move.core.MoveServers;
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
}
