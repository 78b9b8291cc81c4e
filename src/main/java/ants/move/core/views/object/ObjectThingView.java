/*
 * Builds and manages the VRML scene fragment for one object thing through the external browser
 * interface. The constructor takes the browser, the movable root and the object thing from an init
 * table, then calls show. show replaces any earlier nodes with a Transform built from the thing's
 * translation, rotation, scale and fileName properties, plus a Script whose output is advised to a
 * VRMLZone so that eventPerformed runs on touches. catchMe adds a held copy whose transform, like
 * the object's, is routed to the viewer's proximity sensor PS. deploy undoes those routes and
 * stores the sensor pose back on the thing, so it needs catchMe to have run first.
 */
package ants.move.core.views.object;

import ants.core.Thing;
import ants.move.core.models.object.ObjectThing;
import ants.move.core.teacher.object.ObjectControl;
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

public class ObjectThingView implements VRMLEventListener{
    
    // Object Thing 
    private ObjectThing oT;
    
    private DynamicObject root;
    private Browser browser;
    /**
     * Top-level nodes parsed by show: index 0 is the Transform named by thingId and index 1 is the
     * TS2 Script.
     */
    private Node[] vrmlNode;
    /**
     * Set only by catchMe; deploy dereferences it, so deploy relies on an earlier catchMe.
     */
    private Node[] catchNode;
    /**
     * The Script's eOut, which flips on every isActive event, so its value alternates between true
     * and false.
     */
    private EventOutSFBool TS;
    private VRMLZone zone;

    /**
     * Serves both as the DEF name in the scene and as the key for VRMLZone registration and
     * advise.
     */
    private String thingId;

    private ObjectControl oc;

    private EventInSFVec3f itemTranslation;
    private EventInSFRotation itemRotation;
    
    /**
     * Needs the keys browser, root and objectThing. Any exception here is caught and ignored, so a
     * failed build leaves the view half set up.
     */
    public ObjectThingView(Hashtable inits){
        try {
            // Browser
            browser = (Browser) inits.get("browser");
            
            // Movable Root object
            root = (DynamicObject) inits.get("root");
            
            // Object Thing
            oT = (ObjectThing) inits.get("objectThing");
            
            root.setChNodes();
            
            thingId = (((Thing)oT).getThingId());
            
            // Draw Object
            show();
        } catch (Exception e) {
        }
    }
    
    public void show(){
        try {
            // First unload the object
            if(vrmlNode != null){
                // Removing the previous nodes first keeps a refresh from stacking a second copy
                // under root.
                root.setreChValue(vrmlNode);
            }
            // Property strings are pasted in verbatim, so translation and scale need three numbers
            // and rotation four, e.g. "0 1 0 1.57" for axis y and an angle in radians.
            String vrmlScript =
                " DEF " + thingId + " Transform\n"+
                "{\n"+
                "translation " + ((Thing)oT).getProperty("translation") + "\n" +
                "rotation " + ((Thing)oT).getProperty("rotation") + "\n" +
                "scale " + ((Thing)oT).getProperty("scale") + "\n" +
                "children [\n"+
                "       DEF TS1 TouchSensor{}\n"+
                "       Inline{ url \"./" + ((Thing)oT).getProperty("fileName") + "/main.wrl" + "\"}\n"+
                "]\n"+
                "}\n"+
                "DEF TS2 Script{\n"+
                "  eventIn SFBool active\n"+
                "  eventOut SFBool eOut\n"+
                "  url \"javascript: \n"+
                " function active(value)\n"+
                " { if (eOut == TRUE) eOut=FALSE;\n"+
                "     else eOut=TRUE;}\"" +
                "}\n"+
                "ROUTE TS1.isActive TO TS2.active\n"+
                "\n";
            vrmlNode = browser.createVrmlFromString(vrmlScript);
            
            root.setaddChValue(vrmlNode);
            
            // Only the Script, the second node, exposes eOut.
            TS =  (EventOutSFBool)vrmlNode[1].getEventOut("eOut");
            // Each show makes a new zone, and destroy unregisters from the latest one only.
            zone=new VRMLZone();
            zone.addVRMLEventListener(this, thingId);
            ((EventOut)TS).advise(zone, thingId);
            
            // Cached for hook; deploy fetches them again after it re-adds the nodes.
            itemTranslation = (EventInSFVec3f)vrmlNode[0].getEventIn("translation");
            itemRotation = (EventInSFRotation)vrmlNode[0].getEventIn("rotation");
        } catch (Exception e) {
            System.err.println("ObjectView show error: ");
            e.printStackTrace();
        }
    }
    
    /**
    * Opens the object control when the object is touched and the place
    * grants the object permission.
    */
    public void eventPerformed(){
		// Reads the toggled script value rather than the raw touch state.
		boolean touch= TS.getValue();
        if ((touch == true && ((Thing)oT).getPlace().hasPermission("object.v01")))
        {
            Hashtable inits = new Hashtable();
            inits.put("browser", browser);
            inits.put("objectThing", oT);
            inits.put("objectThingView", this);
            // Each qualifying touch builds a new ObjectControl, and oc keeps only the latest,
            // which is the one destroy disposes.
            oc = new ObjectControl();
            oc.init(inits);
        }
    }
    
    /**
     * Expects x, y and z in a three-element array, moving the object's Transform directly.
     */
    public void hook(float translation[]){
        try{
        itemTranslation.setValue(translation);
        } catch (Exception e) {e.printStackTrace(); }
            
    }
    
    public void catchMe(){
        try {
            // First unload the object
            root.setreChValue(vrmlNode);
            
            // Position the grabbed object
            String vrmlScript =
                "DEF " + thingId + " Transform\n"+
                "{\n"+
                "translation " + ((Thing)oT).getProperty("translation") + "\n" +
                "rotation " + ((Thing)oT).getProperty("rotation") + "\n" +
                "scale " + ((Thing)oT).getProperty("scale") + "\n" +
                "children [\n"+
                " Transform\n"+
                "{\n"+
                "translation 0.35 -0.20 -0.6\n"+
                "scale 0.4 0.4 0.4\n" +
                "children [\n"+
                "       Inline{ url \"../../../resources/things/object.v01.wrl\"}\n"+
                "]\n"+
                "}\n"+
                "]\n"+
                "}\n"+
                "\n";
            catchNode = browser.createVrmlFromString(vrmlScript);
            
            // Show the grabbed object
            root.setaddChValue(catchNode);
            
            // Make both nodes follow the proximity sensor
            Node ps = browser.getNode("PS");
            // Routing PS to both transforms makes the object and its held copy follow the viewer
            // until deploy deletes these exact four routes.
            browser.addRoute(ps,"position_changed", 
                             catchNode[0],"set_translation");
            browser.addRoute(ps,"orientation_changed", 
                             catchNode[0],"set_rotation");
            browser.addRoute(ps,"position_changed", 
                             vrmlNode[0],"set_translation");
            browser.addRoute(ps,"orientation_changed", 
                             vrmlNode[0],"set_rotation");
            
        } catch(Exception e){ e.printStackTrace(); }
    }
    
    /**
     * Unregisters events and disposes the latest control before removing the nodes.
     */
    public void destroy(){
        zone.removeVRMLEventListener(thingId);
        if (oc != null)
        {
            oc.dispose();
        }
        root.setreChValue(vrmlNode);
    }
    
    public void deploy(){
        try { 
            // deleteRoute needs the same endpoints and field names that catchMe used in addRoute.
            Node ps = browser.getNode("PS");// Turn off the proxy updaters since we are unloading
            browser.deleteRoute(ps,"position_changed", 
                             vrmlNode[0],"set_translation");
            browser.deleteRoute(ps,"orientation_changed", 
                                 vrmlNode[0],"set_rotation");                
            browser.deleteRoute(ps,"position_changed", 
                             catchNode[0],"set_translation");
            browser.deleteRoute(ps,"orientation_changed", 
                                 catchNode[0],"set_rotation");
            
            // Unload the held object
            root.setreChValue(catchNode);
            
            // Store the held object's position in the object thing
            float x[] = new float[3];
            // SFRotation values are an axis x, y, z followed by an angle.
            float y[] = new float[4];
            EventOutSFVec3f eOut = 
                (EventOutSFVec3f)(Object)ps.getEventOut("position_changed");
            EventOutSFRotation eOut2 = 
                (EventOutSFRotation)(Object)ps.getEventOut("orientation_changed");
            // The viewer's current pose becomes the object's stored pose, e.g. position 1 1.6 5 is
            // written as "1.0 1.6 5.0".
            x = eOut.getValue();
            y = eOut2.getValue();
            ((Thing)oT).setProperty("translation",x[0] + " " + x[1] + " " + x[2]);
            ((Thing)oT).setProperty("rotation",y[0] + " " + y[1] + " " + y[2] + " " + y[3]);
            
            // Add the object back into VRML
            root.setaddChValue(vrmlNode); 
            
            // Refetch the hook proxy events
            itemTranslation = (EventInSFVec3f)vrmlNode[0].getEventIn("translation");
            // Fetched again after vrmlNode is added back to root, as the comment above says.
            itemRotation = (EventInSFRotation)vrmlNode[0].getEventIn("rotation");
            
        } catch (Exception e) { e.printStackTrace();}
    }
}
