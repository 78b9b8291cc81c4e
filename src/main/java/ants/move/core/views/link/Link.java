package ants.move.core.views.link;

import ants.move.core.MOVECoreApplet;
import ants.move.core.views.VRMLEventListener;
import ants.move.core.views.VRMLZone;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventOutSFBool;

/**
 * A link to another zone of the VRML world.<br>
 * The VRML file has, for each link, the node itself and a touch sensor node
 * named after it with the suffix "TS".<br>
 * When the touch sensor becomes active, the applet is told that the zone has changed.
 */
public class Link implements VRMLEventListener {
    private VRMLZone linkZone;
    private Node node;
    private EventOutSFBool anchorSensor;
    private MOVECoreApplet mb;
    private String VRMLNodeName;

    /**
     * Created a link: 
     * @param b browser allows for the applet loading the external VRML worlds
     * @param VRMLNodeName name of VRML node as it appears in the .wrl file between quotes
     * @param mb the applet to notify of zone changes
     */
    public Link(String viewFilePrefix, Browser b,String VRMLNodeName, MOVECoreApplet mb) {
        this.VRMLNodeName = VRMLNodeName;
        this.mb = mb;
        // A missing node only prints a message and leaves node null; nothing here reads node
        // afterwards.
        try{ node = b.getNode(this.VRMLNodeName);}
        catch (Exception e){System.out.println("NODE " +this.VRMLNodeName +" NOT FOUND!!!");}
        //create the area
        linkZone=new VRMLZone();
        // Registered before the sensor is advised, so the zone already holds this listener when
        // the first isActive event arrives.
        linkZone.addVRMLEventListener(this, this.VRMLNodeName);
        anchorSensor=(EventOutSFBool) b.getNode(this.VRMLNodeName+"TS").getEventOut("isActive");
        anchorSensor.advise(linkZone, this.VRMLNodeName);
    }

    //flags a zone change when the link's touch sensor becomes active
    public void eventPerformed() {
        // isActive turns true on press and false on release; only true sets the flag, and nothing
        // here clears it.
        if (anchorSensor.getValue()){
            System.err.println("Zone change detected. Going to "+this.VRMLNodeName);
mb.zoneChange=true;
        }    
    }//eventPerformed

}//end class
