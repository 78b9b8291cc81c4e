/*
 * Shows a slides model as VRML inside a place. init reads the browser, place, root node and applet
 * code base from the table, then loads a VRML file plus a script that forwards texture URLs, and
 * registers as a model listener so that setPicture can push each picture into that script. A
 * second VRML fragment adds a touch sensor whose toggle script is advised to a VRMLZone, and that
 * zone calls eventPerformed to open a SlidesWindow. init must run before the other methods,
 * because slidesModel, urlTex and touchEvent are set during it.
 */
package ants.move.core.views.slides;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.MOVECoreApplet;
import ants.move.core.models.slides.SlidesListener;
import ants.move.core.models.slides.SlidesModel;
import ants.move.core.teacher.Windows;
import ants.move.core.teacher.slides.SlidesWindow;
import ants.move.core.views.DynamicObject;
import ants.move.core.views.VRMLEventListener;
import ants.move.core.views.VRMLZone;
import ants.move.core.views.ViewInterface;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.Hashtable;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInMFNode;
import vrml.external.field.EventInMFString;
import vrml.external.field.EventOut;
import vrml.external.field.EventOutSFBool;

/**
 * VRML view of a slides thing, showing the model's picture in the place.
 */
public class SlidesView implements ViewInterface, SlidesListener, VRMLEventListener {
  private Node[] node;
  private EventInMFString urlTex;
  private String[] pictureArray = new String[1];
  private SlidesModel slidesModel;
  private Place place;
  private Browser browser;
  private DynamicObject root;
  private String src;

  private String codeBase;
  private EventOutSFBool touchEvent;

  public void init(Hashtable astPairs) {
    try {
      browser = (Browser) astPairs.get("browser");
      src = (String) astPairs.get("src");
      place = (Place) astPairs.get("place");
      root = (DynamicObject) astPairs.get("root");

      codeBase = ((MOVECoreApplet) astPairs.get("MOVECoreApplet")).getCodeBase().toString();   // Obtain applet's code base to load VRML models.

      slidesModel = (SlidesModel) place.getModel(src);   // Captures SLIDE model in place.

      // A missing model only prints a message; the later calls on it then throw, and the catch
      // below reports the failure.
      if (slidesModel == null) {
        System.err.println("EXCEPTION CAPTURING MODEL: SLIDES");
      }

      // The VRML must load first, because setPicture writes through urlTex, which
      // loadVRMLRepresentation sets.
      loadVRMLRepresentation();
      setPicture(slidesModel.getPicture());
      slidesModel.addSlidesListener(this);

      System.err.println("[MOVE] - Slides VRML view initialized.");
    }
    catch (Exception e) {
      System.err.println("[MOVE] - Error initializing slides view:" + e);
    }
  }
  /**
   * Loads SLIDES graphic representation in VRML.
   */
  public void loadVRMLRepresentation() {
    String vrml = new String();
    String cad = new String();
    byte[] buffer = new byte[1024];
    try {
      URL url = new URL(codeBase + "resources/things/slides.v05.wrl");
      BufferedInputStream bis = new BufferedInputStream(url.openStream());  // reads VRML source.
      try {
        int c;
        // When a read returns fewer than 1024 bytes, only those c bytes are copied, so stale bytes
        // from the previous chunk are not appended. For example, a 1500-byte file yields a
        // 1024-byte chunk and then a 476-byte chunk.
        while ((c = bis.read(buffer, 0, 1024)) != -1) {
          String x = new String(buffer);
          if (c != 1024) {
            byte[] t = new byte[c];
            for (int i = 0; i < c; i++) {
              t[i] = buffer[i];
            }
            x = new String(t);
          }
          vrml += x;
        }
      } finally {
        bis.close();
      }

      // The appended script copies each tex value to picture, which is routed to TEX.set_url, so
      // sending a URL list to tex changes that node's texture.
      cad = vrml + "  \n" +
          "DEF script Script{\n" +
          "  eventIn MFString tex\n" +
          "  eventOut MFString picture\n" +
          "  url \"javascript: \n" +
          "    function tex()\n" +
          "    {picture=tex;}\"" +
          "}\n" +
          "ROUTE script.picture TO TEX.set_url\n" +
          "\n";


      node = browser.createVrmlFromString(cad);

      // The script is the last root node created from the string, so tex is taken from the final
      // node.
      urlTex = (EventInMFString) node[node.length - 1].getEventIn("tex");
//Builds a touch-sensitive transform placed by the model's properties
      cad =
          " Transform\n" +
          "{\n" +
          "translation " + ((Thing) slidesModel).getProperty("translation") + "\n" +
          "rotation " + ((Thing) slidesModel).getProperty("rotation") + "\n" +
          "scale " + ((Thing) slidesModel).getProperty("scale") + "\n" +
          "children [\n" +
          "       DEF TS1 TouchSensor{}\n" +
          "]\n" +
          "}\n" +
          "DEF TS2 Script{\n" +
          "  eventIn SFBool active\n" +
          "  eventOut SFBool eOut\n" +
          "  url \"javascript: \n" +
          " function active(value)\n" +
          " { if (eOut == TRUE) eOut=FALSE;\n" +
          "     else eOut=TRUE;}\"" +
          "}\n" +
          "ROUTE TS1.isActive TO TS2.active\n" +
          "\n";

      Node[] nodes = browser.createVrmlFromString(cad);

      // nodes[0] is the Transform and nodes[1] is the TS2 script. The script flips eOut on each
      // isActive change, so it turns true on a press and false on the release.
      touchEvent = (EventOutSFBool) nodes[1].getEventOut("eOut");

      // The zone calls back eventPerformed for events advised under src.
      VRMLZone touchZone = new VRMLZone();   // Register this class as VRMLEvent Listener
      touchZone.addVRMLEventListener(this, src);
      ((EventOut) touchEvent).advise(touchZone, src);

      // The sensor fragment is added to the root, and the loaded slides nodes become children of
      // the Transform, so they share its translation, rotation and scale.
      root.setaddChValue(nodes);

      ((EventInMFNode) nodes[0].getEventIn("addChildren")).setValue(node);

    }
    catch (Exception e) {
      System.err.println("Exception occured loading slides representation file: ");
      e.printStackTrace();
    }
  }
  /**
   * Sets slides picture by issuing VRML action
   */
  public void setPicture(String picture) {
    // The same one-element array is reused on every call.
    pictureArray[0] = picture;
    urlTex.setValue(pictureArray);
  }
  /**
   * Returns SlidesModel in view.
   */
  public SlidesModel getModel() {
    return slidesModel;
  }
  /**
   * Stops listening to the slides model.
   */
  public void destroy() {
    slidesModel.removeSlidesListener(this);
  }

  /**
   * Opens the slides window when the touch toggles on and the place allows it.
   */
  public void eventPerformed() {
    // The window opens only while eOut is true, that is, after a press, and only if the place
    // grants the permission.
    if (touchEvent.getValue() && place.hasPermission("slides.v05")) {
      Hashtable hashtable = new Hashtable();
      hashtable.put("src", src);
      hashtable.put("place", place);
      hashtable.put("dispName", "SLIDES");
      SlidesWindow slidesWin = new SlidesWindow();
      slidesWin.init(hashtable);
      ((Windows) slidesWin).showWin();
    }
  }
}
