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

/**
 * Simulation3DView class.<br>
 * <br>
 * It is the VRML view (visual representation) of the Simulation3D
 * object (model)
 */

public class Simulation3DView extends DynamicObject implements Simulation3DListener,
                                                               ViewInterface,VRMLEventListener{

    /*
     * Internal objects needed to display the Simulation3D
     */

    private Node[] simul = null;
    private EventInMFNode simulAddChildren;
    private EventInMFNode simulRemChildren;  

    private Node[] transSimul;
    private EventInSFVec3f simulTranslation;
    private EventInSFVec3f simulScale;

    private EventOutSFVec3f simulTranslationOut;
    private EventOutSFVec3f simulScaleOut;


    private DynamicObject root;

    private Simulation3DModel sM;

    private Place conn;

    private EventOutSFBool TS;

  /**
   * Default constructor
   */
    public Simulation3DView(){    
    }

  /**
   * Initialization method.
   *
   * It creates the structure of nodes and fields needed by the VRML
   * to display the Simulation3D.
   * If no Simulation3D slide is loaded yet, it loads the default
   * one.
   *
   * @param conf A Hashtable with every initialization parameter
   */  

  public void init(Hashtable conf){ // Hashtable parameters
    String nodeString = "";

    /* Getting parameters from Hashtable conf */

    super.setBrowser((Browser)conf.get("browser"));
    super.setName((String)conf.get("src"));
    root = (DynamicObject)conf.get("root");
    conn = (Place)conf.get("place");    

    /*Register this view to the corresponding Model*/
    sM = (Simulation3DModel)conn.getModel(super.getName());
    if (sM==null) { System.err.println("EXCEPTION CAPTURING MODEL: S3D"); return; }
    sM.addSimulation3DListener(this);

    /****************************************/
    /* We now create some VRML nodes needed */
    /* to display the simulation            */
    /****************************************/
    /*   - A Transform for the general transformation
     *   - A TouchSensor for the transform (to catch a mouse button pressed)
     *   - A Script for the event mechanism
     */


    /* First step: Transform group  */
    try{
      nodeString =  "Transform\n{\n";

      // The property text is inserted verbatim, so it must already be valid SFRotation syntax of
      // four numbers.
      nodeString += "rotation "+((Thing)sM).getProperty("rotation")+"\n";
      nodeString+="translation "+sM.getTranslation()+"\n";
      nodeString+="scale "+sM.getScale()+"\n";

      /* Now we add a TouchSensor to catch a mouse button press */

      nodeString += "children [\n";
      nodeString += "       DEF TS1 TouchSensor{}\n";
      nodeString += "]\n";      
      nodeString += "}\n";

      /* The DEF node introduces in the code a new node called TS2, */
      /* which is a Script object */

      nodeString += "DEF TS2 Script{\n";
      nodeString += "  eventIn SFBool active\n";
      nodeString += "  eventOut SFBool eOut\n";
      nodeString += "  url \"javascript: \n";
      nodeString += " function active(value)\n";
      // isActive changes on both press and release, so eOut flips twice per click. Starting from
      // FALSE, it is TRUE after each press and FALSE after each release.
      nodeString += " { if (eOut == TRUE) eOut=FALSE;\n";
      nodeString += "     else eOut=TRUE;}\"";
      nodeString += "}\n";
      nodeString += "ROUTE TS1.isActive TO TS2.active\n";      
      nodeString += "\n";

      // The returned array follows the top-level node order in the string: index 0 is the
      // Transform, index 1 the TS2 Script. The ROUTE is not a node, so reordering the string
      // breaks the getEventOut and getEventIn lookups below.
      simul = ((DynamicObject)this).getBrowser().createVrmlFromString(nodeString);

      /* We define an EventOutSFBool to receive the event generated at the TouchSensor */
      TS  = (EventOutSFBool)simul[1].getEventOut("eOut");

      /* EventListener to listen events from VRML */        
      VRMLZone vZone = new VRMLZone();
      // The same name is used to register this listener and to advise the event, so VRMLZone can
      // route TS2 events back here.
      vZone.addVRMLEventListener(this,super.getName());
      ((EventOut)TS).advise(vZone,super.getName());


      /* The transform objet has been added to the root*/        
      root.setChNodes();
      // Both the Transform and the Script are attached under the root group.
      root.setaddChValue(simul);   

      /* EventIns used to add and remove child nodes and to transform the group */ 

      simulAddChildren = (EventInMFNode)
	simul[0].getEventIn("addChildren");
      simulRemChildren = (EventInMFNode)
        simul[0].getEventIn("removeChildren");
      simulTranslation = (EventInSFVec3f)
        simul[0].getEventIn("translation");
      simulScale = (EventInSFVec3f)
        simul[0].getEventIn("scale");

      simulTranslationOut = (EventOutSFVec3f)simul[0].getEventOut("translation_changed");
      simulScaleOut = (EventOutSFVec3f)simul[0].getEventOut("scale_changed");

    }catch (Exception e){
      System.err.println("Exception capturing simulation: "+e);
    }
        
    /*If the model is not new, the initial slide is loaded*/

    if (!sM.getCurrent3DSlide().equalsIgnoreCase("")){
      moveSimulation(sM.getTranslation());
      scaleSimulation(sM.getScale());
      createSimulation(sM.getCurrent3DSlide());
    } else{

      nodeString = "Inline { url \""+
	conn.getBaseURL()+"resources/things/s3d.v01.wrl"+
	" \" }";
      transSimul =((DynamicObject)this).getBrowser().createVrmlFromString(nodeString);
      if (simulAddChildren != null) simulAddChildren.setValue(transSimul);
    }

    System.err.println("[MOVE] - Simulation3D VRML view initialized.");

  }


    public void createSimulation(String filename){

	String nodeString = "";	
	try {
	    // The previous inline is removed first so the Transform never holds more than one slide.
	    if (transSimul!=null){
		simulRemChildren.setValue(transSimul);
	    }
	    // "----" stands for no slide. The previous inline is removed and nothing new is added.
	    if (!"----".equals(filename)){
		nodeString = "Inline { url \""+
		    filename+" \" }";
		transSimul = ((DynamicObject)this).getBrowser().
		    createVrmlFromString(nodeString);
		/* A method for add one node */
		simulAddChildren.setValue(transSimul);
	    }

	}
	catch (Exception e){
	    System.err.println("Exception creating simulation: "+e);
	}
    }

    public void removeSimulation(){
	// This does nothing before init has built the nodes or while no inline is attached.
	if (simul != null) {	    
	    if (transSimul !=null) {
		try {
		    simulRemChildren.setValue(transSimul);
		    /* The current simulation is replaced by the default one */
		    String nodeString = "Inline { url \""+
			conn.getBaseURL()+"resources/things/s3d.v01.wrl"+
			" \" }";
		    transSimul =((DynamicObject)this).getBrowser().createVrmlFromString(nodeString);
		    simulAddChildren.setValue(transSimul);
		}
		catch (Exception e){
		    System.err.println("Exception removing simulation: "+e);
		}
	    }
	}
    }

    public void moveSimulation(String translation){
	float [] tr = new float[3];
	
	try{
	    // The string must hold three whitespace-separated floats, e.g. "0 1.5 -2" gives {0.0, 1.5,
	    // -2.0}. With fewer tokens or a bad number the exception is caught and the node keeps its
	    // old value. Extra tokens are ignored.
	    StringTokenizer st = new StringTokenizer(translation);
	    tr[0]=Float.valueOf(st.nextToken()).floatValue();
	    tr[1]=Float.valueOf(st.nextToken()).floatValue();
	    tr[2]=Float.valueOf(st.nextToken()).floatValue();
	    simulTranslation.setValue(tr);
	}
	catch(Exception e){
	    System.err.println("Exception moving simulation: "+e);
	}
    }


    public void scaleSimulation(String scale){
	float [] sc = new float[3];
	
	try{
	    // Same format as moveSimulation, e.g. "2 2 2" doubles the size on every axis.
	    StringTokenizer st = new StringTokenizer(scale);
	    sc[0]=Float.valueOf(st.nextToken()).floatValue();
	    sc[1]=Float.valueOf(st.nextToken()).floatValue();
	    sc[2]=Float.valueOf(st.nextToken()).floatValue();
	    simulScale.setValue(sc);
	}
	catch(Exception e){
	    System.err.println("Exception moving simulation: "+e);
	}
    }

    public Simulation3DModel getModel(){
	return sM;
    }

  /**
   * VRMLEvent listener.<br>
   *
   * It listens the events coming from the VRML scene
   */

    public void eventPerformed(){

	// Only the TRUE value, one per press, opens a window. The release event is ignored.
	if (TS.getValue()) {
	    // Only users with the "s3d.v01" permission can open the editing window.
	    if (conn.hasPermission("s3d.v01")) {	
		Hashtable s3Dwin = new Hashtable();
		/* The new window shares this view's place */
		s3Dwin.put("src",((DynamicObject)this).getName());
		s3Dwin.put("place",conn);
		s3Dwin.put("dispName","SIMULATION3D");

		Simulation3DWindow s3DwinTc = new Simulation3DWindow();
		s3DwinTc.init(s3Dwin);
		((Windows)s3DwinTc).showWin();
	    }
	}	
    }
}
