/*
 * Renders a Simulation3DModel in a VRML browser through the External Authoring Interface. init
 * looks up the model by the view's name in the place, registers as its listener, and builds a
 * Transform holding a TouchSensor, plus a Script whose output is watched through a VRMLZone. The
 * model's callbacks then swap an Inline child under that Transform or set its translation and
 * scale. Clicking the sensor opens a Simulation3DWindow when the place grants permission. The
 * callbacks use the event fields that init fills, so init must run first.
 */
package ants.move.core.views.simulation3D;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.models.simulation3D.Simulation3DListener;
import ants.move.core.models.simulation3D.Simulation3DModel;
import ants.move.core.teacher.Windows;
import ants.move.core.teacher.simulation3D.Simulation3DWindow;
import ants.move.core.views.DynamicObject;
import ants.move.core.views.VRMLEventListener;
import ants.move.core.views.VRMLZone;
import ants.move.core.views.ViewInterface;

import java.util.Hashtable;
import java.util.StringTokenizer;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInMFNode;
import vrml.external.field.EventInSFVec3f;
import vrml.external.field.EventOut;
import vrml.external.field.EventOutSFBool;
import vrml.external.field.EventOutSFVec3f;

public class Simulation3DView extends DynamicObject implements Simulation3DListener, ViewInterface, VRMLEventListener{
    
    /**
     * Nodes built in init: element 0 is the Transform and element 1 is the Script; this stays null
     * if building the scene failed.
     */
    private Node[] simul = null;
    private EventInMFNode simulAddChildren, simulRemChildren;
    /**
     * The Inline nodes currently added under the Transform, kept so they can be removed before a
     * replacement is added.
     */
    private Node[] transSimul;
    
    private EventInSFVec3f simulTranslation, simulScale;
    private EventOutSFVec3f simulTranslationOut, simulScaleOut;
    private DynamicObject root;

    private Simulation3DModel sM;
    private Place conn;

    /**
     * The Script's eOut, read in eventPerformed to tell a press from a release.
     */
    private EventOutSFBool TS;
    
    public void init(Hashtable ht) {
        super.setBrowser((Browser)ht.get("browser"));
        super.setName((String)ht.get("src"));
        root = (DynamicObject)ht.get("root");
        
        conn = (Place)ht.get("place");
        // The model is found by this view's src name; without it the view is neither built nor
        // registered.
        sM = (Simulation3DModel) conn.getModel(super.getName());
        if (sM == null) { System.err.println("EXCEPTION CAPTURING MODEL: S3D"); return; }
        sM.addSimulation3DListener(this);
                
        // VRML caught event
        try {                
            // The Script flips eOut on every isActive event. A TouchSensor sends TRUE on press and
            // FALSE on release, so starting from FALSE, eOut becomes TRUE on each press and FALSE
            // on each release.
            String simulString = 
                "Transform\n{\n" +
                "rotation "+ ((Thing)sM).getProperty("rotation") +"\n" +
                "translation "+sM.getTranslation()+"\n"+
                "scale "+sM.getScale()+"\n"+
                "children [\n"+
                "       DEF TS1 TouchSensor{}\n"+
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
                
            simul = ((DynamicObject)this).getBrowser().createVrmlFromString(simulString);
            
            // createVrmlFromString returns the top-level nodes in order, so index 1 is the Script;
            // the ROUTE is not a node.
            TS = (EventOutSFBool)simul[1].getEventOut("eOut");
            VRMLZone zone = new VRMLZone();
            zone.addVRMLEventListener(this,((DynamicObject)this).getName());
            ((EventOut)TS).advise(zone,((DynamicObject)this).getName());
            
            root.setChNodes();
            root.setaddChValue(simul);
            
            // Handles on the Transform's fields; the callbacks below send values through them
            // instead of rebuilding the scene.
            simulAddChildren = (EventInMFNode)(Object)simul[0].getEventIn("addChildren");
            simulRemChildren = (EventInMFNode)(Object)simul[0].getEventIn("removeChildren");
            simulTranslation = (EventInSFVec3f)(Object)simul[0].getEventIn("translation");
            simulScale = (EventInSFVec3f)(Object)simul[0].getEventIn("scale");
            simulTranslationOut = (EventOutSFVec3f)(Object)simul[0].getEventOut("translation_changed");
            simulScaleOut = (EventOutSFVec3f)(Object)simul[0].getEventOut("scale_changed");
            
        }
        catch (Exception e) {
            System.err.println("Exception capturing simulation: "+e);
        }
        // When the model already has an active slide, it is shown at the stored position and
        // scale; otherwise the placeholder s3d.v01.wrl under the place's base URL is inlined.
        if (sM.getCurrent3DSlide().equalsIgnoreCase("") == false) {
        	moveSimulation(sM.getTranslation());
        	scaleSimulation(sM.getScale());
        	createSimulation(sM.getCurrent3DSlide());
        } else {
			String s =
				"Inline { url \""+conn.getBaseURL()+
				"resources/things/s3d.v01.wrl" +
				" \" }";
				
				transSimul = ((DynamicObject)this).getBrowser().createVrmlFromString(s);
				simulAddChildren.setValue(transSimul);        	
        }
	    System.err.println("[MOVE] - Simulation3D VRML view initialized.");
    } 
	
    public void createSimulation(String url) {
        try {
          // The current child is removed first so the Transform never holds two inlines; with url
          // "----" nothing new is added.
          if (transSimul != null) simulRemChildren.setValue(transSimul);
          if (!"----".equals(url)) {
            String s =
                "Inline { url \""+url+
                " \" }";

            transSimul = ((DynamicObject)this).getBrowser().createVrmlFromString(s);
            simulAddChildren.setValue(transSimul);
          }
        }
        catch (Exception e) {
            System.err.println("Exception creating simulation: "+e);
        }
    }
    
    public void removeSimulation() {
        // Acts only when the scene was built and a child exists; the child is replaced by the
        // placeholder inline rather than left empty.
        if (simul != null)
          if (transSimul != null)
            try {
              simulRemChildren.setValue(transSimul);
              String s =
                  "Inline { url \""+conn.getBaseURL()+
                  "resources/things/s3d.v01.wrl" +
                  " \" }";                                
              transSimul = ((DynamicObject)this).getBrowser().createVrmlFromString(s);
              simulAddChildren.setValue(transSimul);
            }
          catch (Exception e) {
              System.err.println("Exception removing simulation: "+e);
          }
    }
    
		/**
		 * Expects three whitespace-separated numbers: "1 0 -2.5" sets the translation to (1, 0,
		 * -2.5). With fewer tokens, nextToken throws, the error is logged and nothing is sent;
		 * tokens after the third are ignored.
		 */
		public void moveSimulation(String values) {
			float [] translation = new float[3];
			StringTokenizer tokens;
			try {
				tokens = new StringTokenizer(values);
				translation[0] = Float.valueOf(tokens.nextToken()).floatValue();
				translation[1] = Float.valueOf(tokens.nextToken()).floatValue();
				translation[2] = Float.valueOf(tokens.nextToken()).floatValue();
				simulTranslation.setValue(translation);
			}
			catch (Exception e) {
				System.err.println("Exception moving simulation: "+e);
			}  
		}

		/**
		 * Parses the same three-number format as moveSimulation and sends it to the Transform's
		 * scale.
		 */
		public void scaleSimulation(String values) {
			float [] scale = new float[3];
			StringTokenizer tokens;
			try {
				tokens = new StringTokenizer(values);
				scale[0] = Float.valueOf(tokens.nextToken()).floatValue();
				scale[1] = Float.valueOf(tokens.nextToken()).floatValue();
				scale[2] = Float.valueOf(tokens.nextToken()).floatValue();
				simulScale.setValue(scale);
			}
			catch (Exception e) {
				System.err.println("Exception moving simulation: "+e);
			}  
		}

    public Simulation3DModel getModel(){
        return sM;
    }
	
	public void eventPerformed() {
        // Per the Script's toggling this is TRUE only after a press, so one click opens one
        // window.
        if (TS.getValue()) {
        	// The window opens only when the place grants the s3d.v01 permission; the parameters
        	// give it this view's model name and the place.
        	if (conn.hasPermission("s3d.v01")) {
            Hashtable params = new Hashtable();
            params.put("src", ((DynamicObject)this).getName());
            params.put("place", conn);
            params.put("dispName", "SIMULATION3D");
            //Ask for changing simulation
            Simulation3DWindow s3dw = new Simulation3DWindow();
            s3dw.init(params);
            ((Windows)s3dw).showWin();
    		}
		}
	}    
    
}
