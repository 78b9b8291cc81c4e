/*
 * Shows a document item in a VRML scene as a clickable model picked by the file's extension, and
 * lets the viewer carry it and put it down again. The constructor reads the browser, parent object
 * and document model from an argument table, chooses a model file and calls show. show builds a
 * Transform with a touch sensor and a toggling Script under root, and advises the script's output
 * to a VRMLZone so clicks return through eventPerformed. catchMe swaps in a smaller copy routed to
 * the viewer's proximity sensor "PS", and deploy undoes those routes and saves the viewer's pose
 * as the item's new translation and rotation.
 */
package ants.move.core.views.doc;

import ants.move.core.models.doc.DocThing;
import ants.move.core.teacher.doc.DocControl;
import ants.move.core.views.DynamicObject;
import ants.move.core.views.VRMLEventListener;
import ants.move.core.views.VRMLZone;

import java.util.Hashtable;
import java.util.StringTokenizer;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInSFRotation;
import vrml.external.field.EventInSFVec3f;
import vrml.external.field.EventOutSFBool;
import vrml.external.field.EventOutSFRotation;
import vrml.external.field.EventOutSFVec3f;

public class DocThingView implements VRMLEventListener {
    private DocThing           docThing;
    private DynamicObject        root;
    private Browser             browser;
    /**
     * Top-level nodes built by show: index 0 is the named Transform and index 1 the Script whose
     * eOut is watched.
     */
    private Node[]              vrmlNode;
    /**
     * Carried copy built by catchMe; deploy reads it, so deploy needs an earlier catchMe.
     */
    private Node[]              catchNode;
    private EventOutSFBool      touchSensor;
    private VRMLZone            zone;
    private String              thingId;
    private DocControl          docControl;
    private EventInSFVec3f      itemTranslation;
    private EventInSFRotation   itemRotation;
    
    private String              fileType;
    
    public DocThingView(Hashtable args) {
        // Any exception before show, such as a missing argument, is swallowed, and no node is
        // added.
        try {
            browser  = (Browser) args.get("browser");
            root    = (DynamicObject) args.get("root");
            docThing  = (DocThing) args.get("docThing");
            root.setChNodes();
            thingId  = docThing.getThingId();
            
            String fileName = docThing.getProperty("fileName");
            // The extension keeps its dot, so "report.final.PDF" gives ".PDF", which the
            // case-insensitive checks below map to pdf.wrl.
            int dot = fileName.lastIndexOf(".");
            String fileExt = dot >= 0 ? fileName.substring(dot, fileName.length()) : "";
            
            // Pick the VRML model matching the document's extension
            if(fileExt.equalsIgnoreCase(".doc") ||
                fileExt.equalsIgnoreCase(".rtf") ||
                fileExt.equalsIgnoreCase(".txt")) {
                fileType = "doc.wrl";
            }
            else if(fileExt.equalsIgnoreCase(".xls")) {
                fileType = "excel.wrl";
            }
            else if(fileExt.equalsIgnoreCase(".pps") ||
                    fileExt.equalsIgnoreCase(".ppt")) {
                fileType = "powerpoint.wrl";
            }
            else if(fileExt.equalsIgnoreCase(".mdb")) {
                fileType = "access.wrl";
            }
            else if(fileExt.equalsIgnoreCase(".zip") ||
                    fileExt.equalsIgnoreCase(".rar") ||
                    fileExt.equalsIgnoreCase(".gz") ||
                    fileExt.equalsIgnoreCase(".tar") ||
                    fileExt.equalsIgnoreCase(".ace") ) {
                fileType = "zip.wrl";
            }
            else if(fileExt.equalsIgnoreCase(".pdf")) {
                fileType = "pdf.wrl";
            }
            else if(fileExt.equalsIgnoreCase(".ps")) {
                fileType = "ps.wrl";
            }
            else if(fileExt.equalsIgnoreCase(".html") || 
                    fileExt.equalsIgnoreCase(".htm")) {
                fileType = "html.wrl";
            }
            else if(fileExt.equalsIgnoreCase(".gif") || 
                    fileExt.equalsIgnoreCase(".jpg") ||
                    fileExt.equalsIgnoreCase(".avi") || 
                    fileExt.equalsIgnoreCase(".mp3")||
                    fileExt.equalsIgnoreCase(".mpg") )
            {
                fileType = "multimedia.wrl";
            }
            else {
                // Also covers a name with no dot, whose extension is the empty string.
                fileType = "file.wrl";
            }
            show();            
        }
        catch(Exception e) {}
    }

    public void show() {
        try {            
            // On a repeated call the previous nodes are removed first, so the item is not shown
            // twice.
            if(vrmlNode != null) root.setreChValue(vrmlNode);
            
            // The DEF name and the three vectors are checked by vrmlName and vrmlVector; bad
            // values throw, so the catch below logs them and nothing is added. Each change of
            // isActive flips eOut: from the start, a press sets it TRUE and the release sets it
            // FALSE.
            String vrmlTr = " DEF " + vrmlName(thingId) + " Transform\n" +
                    "{\n" +
                    "translation " + vrmlVector(docThing.getProperty("translation"), 3) + "\n" +
                    "rotation " + vrmlVector(docThing.getProperty("rotation"), 4) + "\n" +
                    "scale " + vrmlVector(docThing.getProperty("scale"), 3) + "\n" +
                    "children [\n" +
                    "       DEF TS1 TouchSensor{}\n" +
                    "       Inline{ url \"../../../resources/things/"+fileType+"\"}\n" +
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
            
            // ROUTE statements create no node, so the array holds the Transform and the Script in
            // the order written.
            vrmlNode = browser.createVrmlFromString(vrmlTr);

            root.setaddChValue(vrmlNode);
            touchSensor = (EventOutSFBool) vrmlNode[1].getEventOut("eOut");
        
            zone = new VRMLZone();
            // The same thingId is used for the listener and for advise, which is how zone events
            // reach this view.
            zone.addVRMLEventListener(this, thingId);
            touchSensor.advise(zone, thingId);
            
            itemTranslation = (EventInSFVec3f)vrmlNode[0].getEventIn("translation");
            itemRotation = (EventInSFRotation)vrmlNode[0].getEventIn("rotation");            
        } 
        catch (Exception exception) {
            System.err.println("DocView show error: ");
            exception.printStackTrace();
        }
    }
    
    public void eventPerformed() {
        // Only TRUE values act, so a press followed by a release opens the control once.
        if(touchSensor.getValue()) {
            // Permission is checked on each click, not once when the view is built.
            if(docThing.getPlace().hasPermission("doc.v01")) {
                Hashtable args = new Hashtable();
                args.put("browser", browser);
                args.put("docThing", docThing);
                args.put("docThingView", this);
                // Each permitted click makes a new DocControl; the field keeps only the latest for
                // destroy.
                docControl = new DocControl();
                docControl.init(args);
            }
        }
    }
    
    /**
     * Moves the placed item; values must hold three floats. If show failed, itemTranslation is
     * null and the resulting exception is only printed.
     */
    public void hook(float [] values) {
        try {
            itemTranslation.setValue(values);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }    
  
    /**
     * The placed node is removed and replaced by a copy whose inner Transform offsets it by 0.35
     * -0.20 -0.6 and shrinks it to 0.4, relative to the outer Transform.
     */
    public void catchMe() {        
        try {
            root.setreChValue(vrmlNode);
            String vrmlTr = "DEF " + vrmlName(thingId) + " Transform\n" +
                    "{\n" +
                    "translation " + vrmlVector(docThing.getProperty("translation"), 3) + "\n" +
                    "rotation " + vrmlVector(docThing.getProperty("rotation"), 4) + "\n" +
                    "scale " + vrmlVector(docThing.getProperty("scale"), 3) + "\n" +
                    "children [\n"+
                    " Transform\n" +
                    "{\n" +
                    "translation 0.35 -0.20 -0.6\n" +
                    "scale 0.4 0.4 0.4\n" +
                    "children [\n" +
                    "       Inline{ url \"../../../resources/things/"+fileType+"\"}\n" +
                    "]\n" +
                    "}\n" +
                    "]\n" +
                    "}\n" +
                    "\n";

            catchNode = browser.createVrmlFromString(vrmlTr);
            root.setaddChValue(catchNode);

            // Make the carried object follow the viewer's proximity sensor
            Node ps = browser.getNode("PS");
            // These routes overwrite the outer Transform with the viewer's pose, so the inner
            // offset keeps the copy fixed relative to the viewer.
            browser.addRoute(ps, "position_changed", catchNode[0], "set_translation");
            browser.addRoute(ps, "orientation_changed", catchNode[0], "set_rotation");
            // The detached placed node is routed too, so it holds the viewer's pose when deploy
            // re-adds it.
            browser.addRoute(ps, "position_changed", vrmlNode[0], "set_translation");
            browser.addRoute(ps, "orientation_changed", vrmlNode[0], "set_rotation");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Splits on whitespace and commas, needs exactly size tokens and rewrites each as a float, so
     * "1,2 ,3" with size 3 becomes "1.0 2.0 3.0". A token that is not a number throws
     * NumberFormatException.
     */
    private static String vrmlVector(String value, int size) {
        StringTokenizer st = new StringTokenizer(value, " \t\r\n,");
        if(st.countTokens() != size)
            throw new IllegalArgumentException("Invalid VRML vector: " + value);
        StringBuffer sb = new StringBuffer();
        while(st.hasMoreTokens()) {
            if(sb.length() > 0) sb.append(' ');
            sb.append(Float.parseFloat(st.nextToken()));
        }
        return sb.toString();
    }

    /**
     * Rejects spaces, control characters, DEL, the listed punctuation and a leading digit or sign,
     * so "7box" fails while "box7" is returned unchanged for use after DEF.
     */
    private static String vrmlName(String name) {
        if(name == null || name.length() == 0)
            throw new IllegalArgumentException("Invalid VRML name");
        for(int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean invalid = c <= 0x20 || c == 0x7f || "\"#',.[\\]{}".indexOf(c) >= 0;
            if(i == 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-'))
                invalid = true;
            if(invalid)
                throw new IllegalArgumentException("Invalid VRML name: " + name);
        }
        return name;
    }

    /**
     * Unregisters the click listener, closes any open control and removes the placed node.
     */
    public void destroy() {
        zone.removeVRMLEventListener(thingId);
        if(docControl != null)
            docControl.dispose();
        root.setreChValue(vrmlNode);
    }
    
    /**
     * The routes are deleted before the pose is read, so the placed item stops following the
     * viewer at the point where it is dropped.
     */
    public void deploy() {
        try {
            Node ps = browser.getNode("PS");
            browser.deleteRoute(ps, "position_changed", vrmlNode[0], "set_translation");
            browser.deleteRoute(ps, "orientation_changed", vrmlNode[0], "set_rotation");
            browser.deleteRoute(ps, "position_changed", catchNode[0], "set_translation");
            browser.deleteRoute(ps, "orientation_changed", catchNode[0], "set_rotation");
            root.setreChValue(catchNode);
            
            float[] position = new float[3];
            float[] orientation = new float[4];            
  
            EventOutSFVec3f positionChanged =
                (EventOutSFVec3f) ps.getEventOut("position_changed");
            EventOutSFRotation orientationChanged =
                (EventOutSFRotation) ps.getEventOut("orientation_changed");

            position = positionChanged.getValue();
            orientation = orientationChanged.getValue();

            // Written space-separated, the format vrmlVector parses when show runs again.
            docThing.setProperty("translation", "" + position[0] + " " 
                    + position[1] + " " + position[2]);
            docThing.setProperty("rotation", "" + orientation[0]
                     + " " + orientation[1] + " " + orientation[2] + " "
                     + orientation[3]);
            
            // The placed node comes back at the viewer's last routed pose, matching the values
            // just stored.
            root.setaddChValue(vrmlNode);
            
            itemTranslation = (EventInSFVec3f)vrmlNode[0].getEventIn("translation");
            itemRotation = (EventInSFRotation)vrmlNode[0].getEventIn("rotation");            
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }    
}
