/*
 * Builds and manages the VRML nodes for one URL thing. show adds to the shared root a Transform
 * holding a touch sensor and an inline model, plus a Script whose eOut flips on each touch; eOut
 * is advised to a VRMLZone that leads to eventPerformed. catchMe removes the placed node, adds a
 * carried copy and routes the proximity sensor "PS" into both. deploy cuts those routes, saves the
 * sensor's pose as the thing's translation and rotation, and re-adds the placed node. destroy
 * unregisters the listener and removes every node this view added.
 */
package ants.move.core.views.url;

import ants.core.Thing;
import ants.move.core.models.url.UrlThing;
import ants.move.core.teacher.url.UrlControl;
import ants.move.core.views.DynamicObject;
import ants.move.core.views.VRMLEventListener;
import ants.move.core.views.VRMLZone;

import java.util.Hashtable;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInSFRotation;
import vrml.external.field.EventInSFVec3f;
import vrml.external.field.EventOut;
import vrml.external.field.EventOutSFBool;
import vrml.external.field.EventOutSFRotation;
import vrml.external.field.EventOutSFVec3f;

/** 
 * VRML view of a single URL thing for the Move client.
 */	

public class UrlThingView implements VRMLEventListener{

  private UrlThing urlThing;
  private DynamicObject root;
  private Browser browser;
  /**
   * Top-level nodes from show in string order: index 0 is the Transform, index 1 the Script.
   */
  private Node[] vrmlNode;
  /**
   * Carried copy while the thing is caught, otherwise null; destroy uses null to skip dropping it.
   */
  private Node[] catchNode;
  private EventOutSFBool touchSensor; //listen to touchSensor;
  private VRMLZone zone;
  private String thingId;
  private UrlControl urlControl;
  private EventInSFVec3f itemTranslation;
  private EventInSFRotation itemRotation;



  /**
   * Reads "browser", "root" and "urlThing" from the table and calls show, so the thing appears as
   * soon as the view is built.
   */
  public UrlThingView (Hashtable t){
    browser = (Browser)t.get("browser");
    root = (DynamicObject)t.get("root");
    urlThing = (UrlThing)t.get("urlThing");
    root.setChNodes();
    thingId = ((Thing)urlThing).getThingId();
    this.show();
  }

  public void show(){

    try{
   
    // When show runs again on refresh, the old nodes are removed first so the scene never holds
    // two copies.
    if (vrmlNode != null)
      root.setreChValue(vrmlNode);

    // Properties are pasted in verbatim, so each must already be VRML field text, e.g. translation
    // "1.0 2.0 3.0" or rotation "0.0 1.0 0.0 1.57".
    String vrmlCmd = 
      " DEF " + thingId + " Transform\n" +
      "{\n" +
      "translation " + ((Thing)urlThing).getProperty("translation") + "\n" +
      "rotation " + ((Thing)urlThing).getProperty("rotation") + "\n" +
      "scale " + ((Thing)urlThing).getProperty("scale") + "\n" +
      "children [\n" +
      "       DEF TS1 TouchSensor{}\n" +
      "       Inline{ url \"../../../resources/things/url.v01.wrl\"}\n" +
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
      "ROUTE TS1.isActive TO TS2.active\n" + "\n";
      
    vrmlNode = browser.createVrmlFromString(vrmlCmd);
    root.setaddChValue(vrmlNode);
   
    // The Script is the second top-level node in the string, hence index 1.
    touchSensor  =(EventOutSFBool)vrmlNode[1].getEventOut("eOut");
    zone = new VRMLZone();
    // The zone gets this view under thingId, and eOut is advised to the zone with the same id as
    // user data.
    zone.addVRMLEventListener(this, thingId);
    ((EventOut)touchSensor).advise(zone, thingId);
    // Kept so hook can move the placed Transform.
    itemTranslation = (EventInSFVec3f)vrmlNode[0].getEventIn("translation");
    itemRotation = (EventInSFRotation)vrmlNode[0].getEventIn("rotation"); 
    } catch (Exception e){
      System.err.println("UrlView show error: ");
      e.printStackTrace();
    }
  }

  public void eventPerformed (){
    // Opens a control only while eOut is TRUE and the place grants "url.v01". Each such event
    // closes the previous UrlControl and opens a new one.
    if ((touchSensor.getValue())&&(((Thing)urlThing).getPlace().hasPermission("url.v01"))){
      Hashtable t1 = new Hashtable();
      t1.put("browser", browser);
      t1.put("urlThing", urlThing);
      t1.put("urlThingView",this);
      if (urlControl != null)
        urlControl.dispose();
      urlControl = new UrlControl();
      urlControl.init(t1);
    }
  }

  /**
   * Moves only the scene node; the thing's translation property is unchanged, so a later show puts
   * it back at the stored place.
   */
  public void hook (float[] c){
    try{
      itemTranslation.setValue(c);
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * The placed node leaves the scene and a smaller copy offset in front of the viewer follows
   * "PS"; the routes into vrmlNode[0] keep the hidden node at the viewer pose too.
   */
  public void catchMe(){
    try{
      root.setreChValue(vrmlNode);
      String vrmlCmd = 
	"DEF " + thingId + " Transform\n" +
	"{\n" +
	"translation " + ((Thing)urlThing).getProperty("translation") + "\n" +
	"rotation " + ((Thing)urlThing).getProperty("rotation") + "\n" +
	"scale " + ((Thing)urlThing).getProperty("scale") + "\n" +
	"children [\n" +
	" Transform\n" +
	"{\n" +
	"translation 0.35 -0.20 -0.6\n" +
	"scale 0.4 0.4 0.4\n" +
	"children [\n" +
	"       Inline{ url \"../../../resources/things/url.v01.wrl\"}\n" +
	"]\n" +
	"}\n" +
	"]\n" +
	"}\n" + "\n";
      catchNode = browser.createVrmlFromString(vrmlCmd);
      root.setaddChValue(catchNode);
      Node proximitySensor = browser.getNode("PS");
      browser.addRoute(proximitySensor, "position_changed", catchNode[0], "set_translation");
      browser.addRoute(proximitySensor, "orientation_changed", catchNode[0], "set_rotation"); 
      browser.addRoute(proximitySensor, "position_changed", vrmlNode[0], "set_translation");
      browser.addRoute(proximitySensor, "orientation_changed", vrmlNode[0], "set_rotation"); 
      
    } catch (Exception e){
      e.printStackTrace();
    }
  }
  
  /**
   * The zone listener is removed first, so touches arriving during teardown reach no handler.
   */
  public void destroy(){
    zone.removeVRMLEventListener(thingId);
    if (urlControl != null)
      urlControl.dispose();
    if (catchNode != null){
      try{
        dropCatchNode();
      } catch (Exception e){
        e.printStackTrace();
      }
    }
    root.setreChValue(vrmlNode);
  }

  /**
   * Expects catchMe to have run; with catchNode null, dropCatchNode throws and the exception is
   * only printed.
   */
  public void deploy(){
    try{
      Node proximitySensor = dropCatchNode();
      float[] position = new float[3];
      float[] orientation = new float[4]; 
     
      EventOutSFVec3f p = (EventOutSFVec3f)proximitySensor.getEventOut("position_changed");
      EventOutSFRotation r = (EventOutSFRotation)proximitySensor.getEventOut("orientation_changed");
      // pos holds x y z and ori holds an axis x y z and an angle; pos {1.0, 2.0, 3.0} is stored as
      // "1.0 2.0 3.0".
      float[] pos = p.getValue();
      float[] ori = r.getValue();
      ((Thing)urlThing).setProperty("translation", "" + pos[0] + " " + pos[1] + " " + pos[2]);
      ((Thing)urlThing).setProperty("rotation", "" + ori[0] + " " + ori[1] + " " + ori[2] + " " + ori[3]);
      // The same node objects are re-added, and the catchMe routes drove them, so they show the
      // pose just stored.
      root.setaddChValue(vrmlNode);
      itemTranslation = (EventInSFVec3f)vrmlNode[0].getEventIn("translation");
      itemRotation = (EventInSFRotation)vrmlNode[0].getEventIn("rotation"); 
    } catch (Exception e){
      e.printStackTrace();
    }
      
  }

  /**
   * Cuts the four routes that catchMe added and takes the carried copy out of the scene; returns
   * the proximity sensor "PS".
   */
  private Node dropCatchNode(){
    Node proximitySensor = browser.getNode("PS");
    browser.deleteRoute(proximitySensor, "position_changed", vrmlNode[0], "set_translation");
    browser.deleteRoute(proximitySensor, "orientation_changed", vrmlNode[0], "set_rotation"); 
    browser.deleteRoute(proximitySensor, "position_changed", catchNode[0], "set_translation");
    browser.deleteRoute(proximitySensor, "orientation_changed", catchNode[0], "set_rotation"); 
    root.setreChValue(catchNode);
    catchNode = null;
    return proximitySensor;
  }
}
