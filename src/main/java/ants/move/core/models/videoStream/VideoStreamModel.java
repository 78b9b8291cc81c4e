/*
 * Holds the selected video stream for a place and pushes its URL to registered listeners.
 * setVideoStream records the key, loads a Thing for that name through the place and gateway to
 * read its url property, then hands the URL to the listeners in registration order. The name
 * "----" clears the URL instead of loading anything.
 */
package ants.move.core.models.videoStream;

import ants.core.ANTSContext;
import ants.core.Thing;

import java.util.Vector;

public class VideoStreamModel extends Thing {
    
    private String url = "";
    private String thingKey = null;
    private Thing thing;
    private Vector listeners = new Vector();


    public void init() {

	try {
	    System.err.println("[MOVE] - VideoStream model initialized.");
	}
	catch(Exception e) {
	    e.printStackTrace();
	}
    }

    
    public void addVideoStreamListener(VideoStreamListener vsl) {

	listeners.addElement(vsl);
    }


    public void removeVideoStreamListener(VideoStreamListener vsl) {

	listeners.removeElement(vsl);
    }


    public void setVideoStream(String videoStreamName) {
	
	thingKey = videoStreamName;
	// Loading runs before notification so listeners get the new URL; if loading throws, url keeps
	// its earlier value and listeners are still notified with it.
	loadVideoStream(videoStreamName);
	for (int i = 0; i < listeners.size(); i++) {
	    ((VideoStreamListener)listeners.elementAt(i)).setVideoStream(getVideoStreamURL());
	}
    }


    private void loadVideoStream(String videoStreamName) {

	try {

	    // The earlier Thing is destroyed before a new one is made, so the model holds at most one
	    // at a time.
	    if (thing != null) {
		thing.destroy();
		thing = null;
	    }
	    // Case-insensitive match on the "----" name that the window sends for its NONE entry; it
	    // gives an empty URL.
	    if(videoStreamName.equalsIgnoreCase("----")) {
		url = "";
	    }
	    else {

		ANTSContext context = new ANTSContext(super.getPlace(), videoStreamName);
		thing = new Thing();
		thing.init(context,super.getThingGateway());
		url = thing.getProperty("url");
	    }
	}
	catch(Exception e) {

	    System.err.println("[MOVE] - Error Loading VideoStream");
	    e.printStackTrace();
	}
    }


    public String getVideoStreamURL() {

	return url;
    }


    public String getType() {
	
	return "VIDEOSTREAM";
    }


    public void destroy() {

	for (int i = 0; i < listeners.size(); i++) {
	    ((VideoStreamListener)listeners.elementAt(i)).destroy();
	}

	// Listener teardown runs before the superclass teardown.
	super.destroy();
    }
}
