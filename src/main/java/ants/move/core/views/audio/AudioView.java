/*
 * Renders an audio model inside a VRML world through the External Authoring Interface and plays or
 * stops its track on model events. init gathers the browser, place, root node and codebase, builds
 * the scene, and starts playback if the model already reports playing. Only then does it register
 * as the model's listener. The scene has two parts: the audio.v01.wrl content plus a Script that
 * forwards a url to the node named SRC, and a Transform holding a TouchSensor whose Script toggles
 * a boolean. That boolean is advised to a VRMLZone, which calls eventPerformed to open an
 * AudioWindow for users with audio.v01 permission.
 */
package ants.move.core.views.audio;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.MOVECoreApplet;
import ants.move.core.models.audio.AudioListener;
import ants.move.core.models.audio.AudioModel;
import ants.move.core.teacher.audio.AudioWindow;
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

public class AudioView extends DynamicObject implements AudioListener, ViewInterface, VRMLEventListener{
    private Browser browser;
    
    private AudioModel aM; 
    private Place place;
    private DynamicObject root;
    private String src; 
    private String codeBase;
    private EventOutSFBool TS;
    /**
     * A one-element array reused for every MFString sent to the track script.
     */
    private String[] track=new String[1];
    private EventInMFString urlTrack;
    private Node[] node;
    
    
    public AudioView() {    
    }
    
    public void init(Hashtable props) {
        try {
            browser=(Browser)props.get("browser");
            src = (String)props.get("src");
            place=(Place)props.get("place");
            root=(DynamicObject)props.get("root");
            //get the codebase
            codeBase=((MOVECoreApplet)props.get("MOVECoreApplet")).getCodeBase().toString();
            //capture the model
            aM=(AudioModel)place.getModel(src);	    
            if(aM==null)System.err.println("EXCEPTION CAPTURING MODEL: AUDIO");
            
            // Must run before playAudio, which sends through the urlTrack set up here.
            loadVRMLRepresentation();
            
            // A model that is already playing when this view joins is started at once, since no
            // later playing change will arrive for it.
            if(((Thing)aM).getProperty("playing").equalsIgnoreCase("true")){
                playAudio(aM.getAudioTrack());
            }
            aM.addAudioListener(this);   
            System.err.println("[MOVE] - Audio VRML view initialized.");
        }
        catch (Exception e) {
            System.err.println("[MOVE] - Error initializing audio view:"+e);
        }    
    }
    
    public void loadVRMLRepresentation() {
        String vrml=new String();
        String content = new String();
        byte b[] = new byte[1024];
        
        try{
            URL url=new URL(codeBase+"resources/things/audio.v01.wrl");
            BufferedInputStream bos = new BufferedInputStream(url.openStream());
            int i;
            try {
            while ( (i=bos.read(b,0,1024))!=-1) {
                String chunk=new String(b);
                // A short read leaves stale bytes at the end of b, so only the first i are copied.
                // For example, a 2500-byte file reads 1024, 1024, then 452 bytes taken through
                // temp.
                if(i!=1024){
                    byte temp[]=new byte[i];
                    for(int j=0;j<i;j++)temp[j]=b[j];
                    chunk=new String(temp);
                }
                content=content+chunk;
            }
            } finally {
                bos.close();
            }
            String routes=new String();
            
            // The Script copies each url it receives to track, which is routed to set_url of the
            // node DEF'd as SRC in the loaded content.
            routes="  \n" +
            "DEF script Script{\n" +
            "  eventIn MFString src\n" +
            "  eventOut MFString track\n" +
            "  url \"javascript: \n" +
            "    function src()\n" +
            "    {track=src;}\"" +
            "}\n"+
            "ROUTE script.track TO SRC.set_url\n"+
            "\n";
            String audio=content+routes;
            node = browser.createVrmlFromString(audio);
            // The appended Script is the last top-level node, so its src eventIn is the entry
            // point used by playAudio and stopAudio.
            urlTrack=(EventInMFString)node[node.length-1].getEventIn("src");
            
            // Placement comes from the model's translation, rotation and scale properties, pasted
            // in as VRML text.
            routes=new String(" Transform\n" +
            "{\n" +
            "translation "+((ants.core.Thing)aM).getProperty("translation")+"\n" +
            "rotation "+((ants.core.Thing)aM).getProperty("rotation")+"\n" +
            "scale "+((ants.core.Thing)aM).getProperty("scale")+"\n" +
            "children [\n" +
            "       DEF TS1 TouchSensor{}\n" +
            "]\n"+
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
            "\n");
            String av=routes;
            Node[] nodes = browser.createVrmlFromString(av);
            
            // nodes[1] is the TS2 Script, which follows the Transform at index 0.
            TS=(EventOutSFBool)nodes[1].getEventOut("eOut");
            VRMLZone vrmlZone= new VRMLZone();
            // The view registers under src, the same key the eOut advise uses below, so toggles
            // reach eventPerformed.
            vrmlZone.addVRMLEventListener(this,src);
            ((EventOut)TS).advise(vrmlZone, src);
            // The loaded audio nodes become children of the Transform and take its placement.
            root.setaddChValue(nodes);
            ((EventInMFNode)(nodes[0]).getEventIn("addChildren")).setValue(node);
            
        }catch (Exception e) {
            System.err.println("Exception occured loading audio representation file: ");
            e.printStackTrace();
        }
    }
    
    public void playAudio(String uRL) {
        System.out.println(uRL);
        // Sending the url to the script's src makes it reach SRC.set_url through the route.
        track[0]=uRL;
        urlTrack.setValue(track);
    }
    
    /**
     * Nothing to do on load here; the track is read from the model only when playAudio is called.
     */
    public void loadAudio() {
    }
    
    public void stopAudio() {
        // Stopping sends a single blank url through the same route.
        track[0]=" ";
        urlTrack.setValue(track);
    }
    
    public AudioModel getModel(){
        return aM;
    }
    
    public void destroy(){
        // Unregisters from the model.
        aM.removeAudioListener(this);
    }
    
    public void eventPerformed() {
        // Acts only when eOut is TRUE, which is the press half of a click per the toggle, and only
        // for places granting audio.v01 permission.
        if(TS.getValue() && place.hasPermission("audio.v01")){
            Hashtable props=new Hashtable();
            props.put("src",src);
            props.put("place",place);
            props.put("dispName","AUDIO");
            // A new control window is built for each qualifying click.
            AudioWindow audioWindow = new AudioWindow();
            audioWindow.init(props);
            audioWindow.showWin();
        }
        
    }
}
