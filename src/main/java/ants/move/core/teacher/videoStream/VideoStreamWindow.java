/*
 * Teacher window that lets a user pick a video stream in a place and apply it to the place's
 * VideoStreamModel. init(Hashtable) reads the source name, place and display name, looks up the
 * model, collects the things of type videoStream.v01, then builds the AWT layout. The choice puts
 * NONE at index 0 and the things after it in vsThings order, so a selected index maps to the
 * vsThings entry at that index minus one. Pressing Load passes the index to lockThing, which sends
 * the thing id or the "----" name to the model, whose listeners update the VRML view.
 */
package ants.move.core.teacher.videoStream;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.models.videoStream.VideoStreamModel;
import ants.move.core.teacher.TeacherInterface;
import ants.move.core.teacher.Windows;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VideoStreamWindow extends Windows implements TeacherInterface {

    private Label vsLabel;
    private Choice vsChoice;
    private Button vsButton;
    private VideoStreamModel internalModel;    
    private Place conn;
    private String vsName;
    private String codeBase;
    Vector vsThings = new Vector();
    private String dispName;
    

    public VideoStreamWindow() {
	 
    }


    public void init(Hashtable UIinitParams) {

	super.setNewWindow("VideoStream: " + (String)UIinitParams.get("src"));

	vsName = (String)UIinitParams.get("src");
	conn = (Place)UIinitParams.get("place");
	dispName = (String)UIinitParams.get("dispName");
	// A null model is only logged and init carries on.
	internalModel = (VideoStreamModel)conn.getModel(vsName);
	if(internalModel == null) {
	    System.err.println("EXCEPTION CAPTURING MODEL: VIDEOSTREAM (from VideoStreamWindow)");
	}

	codeBase = conn.getBaseURL() + "worlds/" + conn.getWorld() + "/" + conn.getPlaceId() + "/";

	// Must be filled before init() runs, since the choice items and the later index lookups both
	// come from this Vector.
	vsThings = conn.getThings("videoStream.v01");

	init();

	start();
    }


    public void init() {

	Font f = new Font("Helvetica", Font.BOLD, 14);

	super.gbLayout = new GridBagLayout();
	super.gc = new GridBagConstraints();
	// Horizontal fill stretches each component to its grid cell width.
	super.gc.fill = gc.HORIZONTAL;

	super.window.setSize(210,175);
	super.window.setLocation(190,0);
	super.window.setResizable(false);
	super.window.setLayout(super.gbLayout);

	super.gc.gridy = 0;
	super.gc.gridx = 0;
	super.gc.gridwidth = 1;
	super.gc.gridheight = 1;
	super.gbLayout.setConstraints(vsLabel = new Label("Video Streams:"),super.gc);
	super.window.add(vsLabel);	    

	super.gc.gridy = 1;
	super.gc.gridx = 0;
	super.gc.gridwidth = 1;
	super.gc.gridheight = 1;
	// The choice is constrained here but added to the window only after its items are filled.
	super.gbLayout.setConstraints(vsChoice = new Choice(),super.gc);

	super.gc.gridy = 1;
	super.gc.gridx = 1;
	super.gc.gridwidth = 1;
	super.gc.gridheight = 1;
	super.gbLayout.setConstraints(vsButton = new Button("Load"), super.gc);
	super.window.add(vsButton);
	
	try {
	    Thing currentThing;
	
	    Enumeration things = vsThings.elements();

	    // NONE sits at index 0, which shifts every thing by one; lockThing depends on this offset.
	    vsChoice.addItem("NONE");
	    while(things.hasMoreElements()) {
		currentThing = (Thing)things.nextElement();
		vsChoice.addItem(currentThing.getName());
	    }

	    }catch(Exception ex) {
	    // A failure while listing things is logged and the window is still built with the items
	    // added so far.
	    System.err.println("EXCEPTION: Adding things of type VideoStream to choice");
	    ex.printStackTrace();
	}
	super.window.add(vsChoice);
	

	vsButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e){
		    vsButton_actionPerformed(e);
		}
	    });

	// Only closing is handled, by disposing the window; the other window events are ignored.
	super.window.addWindowListener(new WindowListener() {
		public void windowClosing(WindowEvent e) {
		    windowSlide_actionPerformed(e);
		}
		public void windowActivated(WindowEvent e) {
		    
		}
		public void windowClosed(WindowEvent e) {
		    
		}
		public void windowDeactivated(WindowEvent e) {
		    
		}
		public void windowDeiconified(WindowEvent e) {
		    
		}
		public void windowIconified(WindowEvent e) {
		    
		}
		public void windowOpened(WindowEvent e) {
		    
		}
	    });

	System.err.println("[MOVE] - VideoStream control window initialized.");
    }

    

    public void lockThing(int index) {
	
	// Example: with things A and B listed, choosing B gives index 2, so vsThings element 1 is sent
	// by its thing id. An index of -1 (no selection) does nothing.
	if(index > 0) {
	    Thing newThing = (Thing)vsThings.elementAt(index-1);	    
	    internalModel.setVideoStream(newThing.getThingId());	
	    setButtonStatus(true);
	}
	else if (index == 0) {
	    // Index 0 is NONE, sent as "----", which the model turns into an empty URL.
	    internalModel.setVideoStream("----");
	}
    }


    private void setButtonStatus(boolean status) {

	vsChoice.setEnabled(status);
	vsButton.setEnabled(status);
    }


    public void start() {
    }

    
    public String getThingId(String ThingName) {
	
	// Linear case-insensitive search by name; returns the first match's id, or null when none
	// matches.
	Enumeration things = vsThings.elements();
	Thing currentObj;
	
	while(things.hasMoreElements()) {
	    currentObj = (Thing)things.nextElement();
	    if (currentObj.getName().equalsIgnoreCase(ThingName)) {
		return currentObj.getThingId();
	    }
	}

	return null;
    }

    
     public void vsButton_actionPerformed(ActionEvent e) {

	 lockThing(vsChoice.getSelectedIndex());
     }


    public String getType() {

	return "VideoStream";
    }


    public String getName() {

	return dispName;
    }


    public void windowSlide_actionPerformed(WindowEvent e) {

	// Disposing leaves the model and its current stream unchanged.
	super.window.dispose();
    }
}
