package ants.move.core.views.camera;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.MOVECoreApplet;
import ants.move.core.models.camera.CameraListener;
import ants.move.core.models.camera.CameraModel;
import ants.move.core.views.DynamicObject;
import ants.move.core.views.VRMLEventListener;
import ants.move.core.views.VRMLZone;
import ants.move.core.views.ViewInterface;

import java.util.Hashtable;
import java.util.StringTokenizer;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInMFString;
import vrml.external.field.EventInSFBool;
import vrml.external.field.EventOut;
import vrml.external.field.EventOutSFRotation;
import vrml.external.field.EventOutSFVec3f;

/**
 * Keeps one VRML Viewpoint in sync with a CameraModel, binding it on demand and copying the PS
 * position and orientation back into the model.
 */
public class CameraView extends DynamicObject implements ViewInterface, CameraListener, VRMLEventListener { 

    private Place conn;
    private CameraModel cM;
    /** The VRML root node for the dynamic content */
    private DynamicObject root; 
    /** The internal VRML node to stablish cameras */
    private Node[] auxNode;

  
  /** The VRML NavigationInfo node */
  private Node NavigationInfo;

  /** Variable to make the PS system advance or not */
  private EventInSFBool PSEnabled;


  /** Variable to set the navigation type */
  private EventInMFString NavigationType;

  /** Variable to get the position of the camera */
  private EventOutSFVec3f PSposition_changed;

  /** Variable to get the orientation of the camera */
  private EventOutSFRotation PSorientation_changed;


    public void init(Hashtable params) {
	super.setBrowser((Browser)params.get("browser"));
	super.setName((String)params.get("src"));
	conn  = (Place) params.get("place"); 
	cM =(CameraModel) conn.getModel(super.getName()); 
	if (cM==null) {
	  System.err.println("EXCEPTION CAPTURING MODEL: CAMERA");
	  return;
	}
	cM.addCameraListener(this);
	root = (DynamicObject) params.get("root");

	// The initial Viewpoint takes its position and orientation from the model, labelled with this
	// view's name.
	auxNode = 
		super.getBrowser().createVrmlFromString(
		"Viewpoint {\n"+
		"description \""+super.getName()+"\"\n"+
		"position "+cM.getCamPos(0)+" "+cM.getCamPos(1)+" "+cM.getCamPos(2)+"\n"+
		"orientation "+cM.getCamOri(0)+" "+cM.getCamOri(1)+" "+cM.getCamOri(2)+" "+cM.getCamOri(3)+"\n"+
		"}\n");
		root.setChNodes();
		root.setaddChValue(auxNode);

		NavigationInfo = super.getBrowser().getNode("NavInfo");
		PSEnabled = (EventInSFBool) super.getBrowser().getNode("PS").getEventIn("enabled");

		NavigationType = (EventInMFString) NavigationInfo.getEventIn("type");

		// A dedicated zone receives the PS position and orientation events
		VRMLZone zone =  new VRMLZone();
		zone.addVRMLEventListener(this,"camera");
		PSposition_changed   = (EventOutSFVec3f) super.getBrowser().getNode("PS").getEventOut("position_changed");
		PSorientation_changed   = (EventOutSFRotation) super.getBrowser().getNode("PS").getEventOut("orientation_changed");

		((EventOut)PSposition_changed).advise(zone, "camera" );
		((EventOut)PSorientation_changed).advise(zone, "camera" );

		// Any exception from reading the properties or binding is printed, and init still
		// completes with the camera unbound.
		try {
		  // If cameraBound have the value "true" then bind this camera.
			if (((Thing)cM).getProperty("cameraBound").equals("true")){
				bind(((Thing)cM).getProperty("translation"),((Thing)cM).getProperty("orientation"));	
			// While a camera is bound, navigation is not allowed
    			((MOVECoreApplet)params.get("MOVECoreApplet")).setNavigationAllowed(false);
			}
        	} catch (Exception e) {
			e.printStackTrace();
	 	}
		
	System.err.println("[MOVE] - Camera VRML view initialized.");
    }


    public void bind(String position, String orientation) {

	// While bound, PS is disabled and the navigation type is NONE; unBind restores WALK and
	// re-enables PS.
	PSEnabled.setValue(false);
	String[] type = {"NONE"}; 
	NavigationType.setValue(type);
	
	// The old Viewpoint is removed before a new one replaces auxNode, so unBind always acts on the
	// latest Viewpoint.
	root.setreChValue(auxNode);
	// position needs at least three whitespace-separated tokens and orientation at least four, or nextToken throws
	// NoSuchElementException; extra tokens are ignored.
	StringTokenizer pTok = new StringTokenizer (position);
	StringTokenizer oTok = new StringTokenizer (orientation);
	auxNode = 
		super.getBrowser().createVrmlFromString(
		"Viewpoint {\n"+
		"description \""+super.getName()+"\"\n"+
		"position "+pTok.nextToken()+" "+pTok.nextToken()+" "+pTok.nextToken()+"\n"+
		"orientation "+oTok.nextToken()+" "+oTok.nextToken()+" "+oTok.nextToken()+" "+oTok.nextToken()+"\n"+
		"}\n");
	root.setaddChValue(auxNode);
	((EventInSFBool)auxNode[0].getEventIn("set_bind")).setValue(true);
    }

    /**
     * Expects auxNode[0] to be the Viewpoint created by init or the last bind.
     */
    public void unBind() {
	String[] type = {"WALK"}; 
	NavigationType.setValue(type);
	((EventInSFBool)auxNode[0].getEventIn("set_bind")).setValue(false);
	PSEnabled.setValue(true);

    }

  /**
   * Fired for the "camera" zone; both values are copied whenever either one changes.
   */
  public void eventPerformed(){
	cM.setCamPos(PSposition_changed.getValue());

	cM.setCamOri(PSorientation_changed.getValue());

  }


  public CameraModel getModel(){
	return cM;
  }



}
