/*
 * VRML view that shows a place's video stream as a texture and opens the teacher control window
 * when clicked. init pulls the browser, source name, place, root object and applet code base from
 * the parameter table, looks up the model, builds the scene, then registers as a listener so later
 * stream changes reach setVideoStream. loadVRMLRepresentation downloads a shared .wrl file,
 * appends a script routing a tex event to TEX.set_url, and adds a transform with a touch sensor
 * whose script flips a boolean on each activation change. A VRMLZone watches that boolean and
 * calls eventPerformed.
 */
package ants.move.core.views.videoStream;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.MOVECoreApplet;
import ants.move.core.models.videoStream.VideoStreamListener;
import ants.move.core.models.videoStream.VideoStreamModel;
import ants.move.core.teacher.Windows;
import ants.move.core.teacher.videoStream.VideoStreamWindow;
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

public class VideoStreamView implements ViewInterface, VideoStreamListener, VRMLEventListener {

    private VideoStreamModel vsM;
    private Node[] node;
    private EventInMFString urlTex;
    /**
     * One-element array reused as the MFString value for the texture url.
     */
    private String[] tex = new String[1];
    private Place place;
    private Browser browser;
    private DynamicObject root;
    private EventOutSFBool TS;
    private String src;
    private String codeBase;

    public VideoStreamView() {

    }

    public void init(Hashtable UIinitParams) {

	try {

	    // Initialize the view by extracting the relevant parameters
	    browser = (Browser)UIinitParams.get("browser");
	    src = (String)UIinitParams.get("src");
	    place = (Place)UIinitParams.get("place");
	    root = (DynamicObject)UIinitParams.get("root");
	    codeBase = ((MOVECoreApplet)UIinitParams.get("MOVECoreApplet")).getCodeBase().toString();

	    // Attach to the model
	    vsM = (VideoStreamModel)place.getModel(src);
	    if(vsM == null) {
		System.err.println("EXCEPTION CAPTURING MODEL: VIDEOSTREAM");
	    }

	    // The scene is built before registering as a listener, so urlTex is set by the time
	    // setVideoStream can be called.
	    loadVRMLRepresentation();

	    vsM.addVideoStreamListener(this);

	    System.err.println("[MOVE] - VideoStream VRML view initialized.");
	}
	catch(Exception e) {
	    System.err.println("[MOVE] - Error initializing videoStream view:" + e);
	}
    }


    public void loadVRMLRepresentation() {

	String vrml = new String();
	String chunk = new String();
	byte[] b = new byte[1024];

	try {
	    URL file = new URL(codeBase+"resources/things/videoStream.v01.wrl");

	    BufferedInputStream in = new BufferedInputStream(file.openStream());
	    int downloaded = 0;
	    try {
	    
	    // Reads 1024-byte blocks; a short read is copied into an exact-size array so stale bytes
	    // from the earlier block are not appended. Each block is decoded on its own with the
	    // platform default charset.
	    while((downloaded = in.read(b,0,1024)) != -1) {
		byte[] buffer;
		chunk = new String(b);
		if (downloaded != 1024) {
		    buffer = new byte[downloaded];
		    for (int i=0;i<downloaded;i++) {
			buffer[i] = b[i];
		    }
		    chunk = new String(buffer);
		}

		vrml = vrml+chunk;
	    }
	    } finally {
		in.close();
	    }

	    // The script relays its tex input to picture, routed to a node named TEX that the
	    // downloaded file must define; the script is the last node created, which the next lookup
	    // depends on.
	    vrml = vrml + "  \n"
		+ "DEF script Script{\n"
		+ "  eventIn MFString tex\n"
		+ "  eventOut MFString picture\n"
		+ "  url \"javascript: \n"
		+ "    function tex()\n"
		+ "    {picture=tex;}\""
		+ "}\n"
		+ "ROUTE script.picture TO TEX.set_url\n"
		+ "\n";

	    node = browser.createVrmlFromString(vrml);

	    // This tex event is the handle setVideoStream writes to.
	    urlTex = (EventInMFString)node[node.length-1].getEventIn("tex");

	    // Translation, rotation and scale come from the model's properties and are spliced in as
	    // text, so they must already be valid VRML field values.
	    String sensorVrml =
		" Transform\n{\n"
		+ "translation "+((Thing)vsM).getProperty("translation")+"\n"
		+ "rotation "+((Thing)vsM).getProperty("rotation")+"\n"
		+ "scale "+((Thing)vsM).getProperty("scale")+"\n"
		+ "children [\n"
		+ "       DEF TS1 TouchSensor{}\n"
		+ "]\n"
		+ "}\n"
		+ "DEF TS2 Script{\n"
		+ "  eventIn SFBool active\n"
		+ "  eventOut SFBool eOut\n"
		+ "  url \"javascript: \n"
		+ " function active(value)\n"
		+ " { if (eOut == TRUE) eOut=FALSE;\n"
		+ "     else eOut=TRUE;}\""
		+ "}\n"
		+ "ROUTE TS1.isActive TO TS2.active\n"
		+ "\n";

	    Node[] nodes = browser.createVrmlFromString(sensorVrml);
	    // nodes[1] is the TS2 script and nodes[0] the Transform; eOut is watched through a
	    // VRMLZone keyed by src.
	    TS = (EventOutSFBool)nodes[1].getEventOut("eOut");

	    VRMLZone vrmlz = new VRMLZone();
	    vrmlz.addVRMLEventListener(this,src);

	    TS.advise(vrmlz,src);
	    // The sensor nodes go under the root object, and the stream scene becomes children of the
	    // Transform, so it takes that placement.
	    root.setaddChValue(nodes);
	    ((EventInMFNode)nodes[0].getEventIn("addChildren")).setValue(node);
	}
	catch(Exception e) {
	    System.err.println("Exception occured loading videoStream representation file: ");
	    e.printStackTrace();
	}
    }

    
    public void setVideoStream(String streamURL) {

	tex[0] = streamURL;
	// The script forwards this value to TEX.set_url; an empty URL from the model is passed on as
	// is.
	urlTex.setValue(tex);
    }


    public VideoStreamModel getModel() {

	return vsM;
    }


    public void destroy() {

	// Only unregisters from the model; the VRML nodes stay in the scene.
	vsM.removeVideoStreamListener(this);
    }


    public void eventPerformed() {

	// isActive changes on both press and release, so eOut starts false, turns true on press and
	// false on release; only the press gets past this check.
	if(TS.getValue()) {

	    // Only users with permission for the videoStream.v01 type get the control window, and each
	    // press creates a new one.
	    if(place.hasPermission("videoStream.v01")) {

		Hashtable UIinitParams = new Hashtable();
		UIinitParams.put("src",src);
		UIinitParams.put("place",place);
		UIinitParams.put("dispName","VIDEOSTREAM");
		VideoStreamWindow vsw = new VideoStreamWindow();
		vsw.init(UIinitParams);
		Windows win = (Windows)vsw;
		win.showWin();
	    }
	}
    }
}
