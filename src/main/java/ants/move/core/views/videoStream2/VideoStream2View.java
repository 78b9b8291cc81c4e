/*
 * Shows the model's video stream as a texture in the VRML scene and opens the teacher control
 * window when its touch sensor is clicked. init finds the model by src, builds the scene nodes,
 * sends the current URL, and then registers as a listener, so later URL changes arrive through
 * setVideoStream. The scene is read from a .wrl resource under the applet code base. A script is
 * added to it that forwards URLs to the TEX node. The scene is placed under a Transform that
 * carries the model's translation, rotation and scale plus a touch sensor whose toggled output is
 * watched through a VRMLZone.
 */
package ants.move.core.views.videoStream2;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.MOVECoreApplet;
import ants.move.core.models.videoStream2.VideoStream2Listener;
import ants.move.core.models.videoStream2.VideoStream2Model;
import ants.move.core.teacher.Windows;
import ants.move.core.teacher.videoStream2.VideoStream2Window;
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

public class VideoStream2View implements ViewInterface, VideoStream2Listener, VRMLEventListener{
		
    /**
     * Nodes created from the .wrl file plus the forwarding script, which comes last.
     */
    private Node node[];
    private EventInMFString urlTex;
    /**
     * One-element array reused for each MFString value sent to the script.
     */
    private String tex[] =new String[1];
    private VideoStream2Model vsM;
    private Place place;
    private Browser browser;
    private DynamicObject root;
    private String src;
    private String codeBase;
    private EventOutSFBool TS;

    //inicializa la vista
    public void init(Hashtable params) {
        try {
            browser = (Browser)params.get("browser");
            src = (String)params.get("src");
            place = (Place)params.get("place");
            root = (DynamicObject)params.get("root");
            codeBase = ((MOVECoreApplet)params.get("MOVECoreApplet")).getCodeBase().toString();

            vsM = (VideoStream2Model)place.getModel(src);
            if(vsM==null)
                System.err.println("EXCEPTION CAPTURING MODEL: VIDEOSTREAM2");

            // Must run before setVideoStream, which needs the urlTex created here.
            loadVRMLRepresentation();
            setVideoStream(vsM.getVideoStreamURL());
            vsM.addVideoStream2Listener(this);
            System.err.println("[MOVE] - VideoStream2 VRML view initialized.");
        } catch(Exception e) { System.err.println("[MOVE] - Error initializing videoStream2 view:"+e); }
    }

    public void loadVRMLRepresentation() {
        //carga el diseño VRML de la vista
        String vrmlFile  = new String();
        String vrmlSend = new String();
        String nodeStr  = new String();
        byte[] aByte = new byte[1024];
        int byteRead;
        try{
            URL vrmlURL = new URL(codeBase + "resources/things/videoStream.v02.wrl"); 
            BufferedInputStream input = new BufferedInputStream(vrmlURL.openStream()); 
            try {
            while ((byteRead = input.read(aByte, 0, 1024)) != -1) {
                nodeStr = new String(aByte);
                // A short final read leaves stale bytes from the previous chunk in aByte; copying
                // only byteRead bytes keeps them out. Example: a 2500-byte file reads 1024, 1024,
                // then 452 bytes, and only those 452 bytes are appended.
                if (byteRead != 1024) {
                    byte aByte2[] = new byte[byteRead];
                    for(int i=0; i<byteRead; i++)
                        aByte2[i] = aByte[i];
                    nodeStr = new String(aByte2);
                }
                vrmlFile += nodeStr;	   
            }
            } finally {
                input.close();
            }

            // The appended Script copies each tex value to picture, which is routed to
            // TEX.set_url, so the .wrl must define a node named TEX whose url receives the stream.
            vrmlSend= vrmlFile+
                "  \n" +
                "DEF script Script{\n"+
                "  eventIn MFString tex\n"+
                "  eventOut MFString picture\n"+
                "  url \"javascript: \n"+
                "    function tex()\n"+
                "    {picture=tex;}\""+
                "}\n"+
                "ROUTE script.picture TO TEX.set_url\n"+
                "\n";
            node = browser.createVrmlFromString(vrmlSend);
            // The Script is the last node created, because it is appended after the file contents.
            urlTex = (EventInMFString)node[node.length-1].getEventIn("tex");

            //TOUCH SENSOR
            vrmlSend=" Transform\n"+
                "{\n"+
                "translation "+((Thing)vsM).getProperty("translation")+"\n"+
                "rotation "+((Thing)vsM).getProperty("rotation")+"\n"+
                "scale "+((Thing)vsM).getProperty("scale")+"\n"+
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
                "     else eOut=TRUE;}\""+
                "}\n"+
                "ROUTE TS1.isActive TO TS2.active\n"+
                "\n";
            Node nodeTS[] = browser.createVrmlFromString(vrmlSend);
            // nodeTS[0] is the Transform and nodeTS[1] is the toggle Script.
            TS = (EventOutSFBool) nodeTS[1].getEventOut("eOut");
            VRMLZone vz = new VRMLZone();
            // Registers this view with a VRMLZone under src and advises the eOut field to it, so
            // sensor toggles reach this VRMLEventListener.
            vz.addVRMLEventListener(this ,this.src);
            ((EventOut)TS).advise(vz  , this.src);     
            // nodeTS goes to root; the video nodes then become children of the Transform, so they
            // share the model's translation, rotation and scale.
            root.setaddChValue(nodeTS);
            ((EventInMFNode)nodeTS[0].getEventIn("addChildren")).setValue(node);


        }catch(Exception e){
            System.err.println("Exception occured loading videoStream representation file: ");
            e.printStackTrace();
        }
    }

    /**
     * Sends URL through the script's tex event to TEX.set_url; the model passes an empty string
     * when no stream is loaded.
     */
    public void setVideoStream(String URL) {
        tex[0] = URL;
        urlTex.setValue(tex);
    }

    public VideoStream2Model getModel() { return vsM; }

    /**
     * Only unregisters from the model; the VRML nodes stay in the scene.
     */
    public void destroy() { vsM.removeVideoStream2Listener(this); }

    public void eventPerformed(){
        // Opens the control window only when the toggled value is true and the place grants the
        // videoStream.v02 permission; the window gets the same src, so it finds this view's model.
        if(TS.getValue() && place.hasPermission("videoStream.v02")){
            Hashtable params = new Hashtable();
            params.put("src",src);
            params.put("place",place);
            params.put("dispName","VIDEOSTREAM");
            VideoStream2Window simple = new VideoStream2Window();
            simple.init(params);
            ((Windows)simple).showWin();
        }
    }
}
