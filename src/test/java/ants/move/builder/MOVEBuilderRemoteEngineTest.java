package ants.move.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ants.move.core.Constants;
import ants.move.ejb.BeanContainer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;
import org.junit.Test;

/** The builder engine stores a place in the beans and writes its .wrl from proto.wrl. */
public class MOVEBuilderRemoteEngineTest {

  @Test
  public void aCreatedPlaceHoldsTheToolsAndIsWritten() throws Exception {
    BeanContainer.start();
    Path path = Files.createTempDirectory("move");
    Path proto = Paths.get("020_core/codebase/resources/util/proto.wrl");
    Files.createDirectories(path.resolve("resources/util"));
    Files.copy(proto, path.resolve("resources/util/proto.wrl"));
    Hashtable env = new Hashtable();
    env.put(Constants.PATH, path.toString());
    MOVEBuilderRemoteEngine engine = new MOVEBuilderRemoteEngine(env);

    assertEquals("create", engine.create3DPlace("campus", "hall", "ana", "", "room"));

    String wrl = new String(Files.readAllBytes(path.resolve("worlds/campus/hall/hall.wrl")), "UTF-8");
    assertTrue(wrl.startsWith(new String(Files.readAllBytes(proto), "UTF-8") + "# ROOM hall\n"));
    assertTrue(wrl.contains("Inline {url \"../../../resources/things/places/room/main.wrl\"}"));
    assertTrue(engine.getWorlds().contains("campus"));
    assertTrue(engine.getPlaces("campus").contains("hall"));
    // The tools' models stay at their default place, so a load shows the static object only.
    Enumeration items = engine.load3DPlace("campus", "hall", "", "", "room").getItems();
    assertEquals("main", ((Item) items.nextElement()).getName());
    assertTrue(!items.hasMoreElements());
  }
}
