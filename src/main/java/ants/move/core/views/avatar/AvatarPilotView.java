package ants.move.core.views.avatar;

import ants.core.Place;
import ants.move.core.models.avatar.AvatarModel;
import ants.move.core.teacher.chat.ChatWindow;
import ants.move.core.views.DynamicObject;

import java.util.Hashtable;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInMFNode;
import vrml.external.field.EventInSFBool;
import vrml.external.field.EventInSFRotation;
import vrml.external.field.EventInSFVec3f;
import vrml.external.field.EventOut;
import vrml.external.field.EventOutSFRotation;
import vrml.external.field.EventOutSFVec3f;

/**
 * Avatar which can be controlled by the user
 */

public class AvatarPilotView extends DynamicObject {

	// Avatar height
	private float avatarHeight = 1.75f;
	
	// Node of the root of the VRML tree
	private DynamicObject root;
	
	// Proximity sensor
	private Node proximitySensor;

	// Proximity sensor outputs
	private EventOutSFVec3f PSposition_changed;

	private EventOutSFRotation PSorientation_changed;
	
	//Avatar position and rotation fields
	private EventInSFVec3f avatarPosition = null;

	private EventInSFRotation avatarRotation = null;

	// Default viewpoint of the avatar
	private Node defaultViewpoint;

	// Avatar and user name
	private String username;
	private String avatarRepresentation;

	// External field for adding nodes to the VRML tree
	private EventInMFNode avtAddChildren;
	private EventInMFNode avtRemChildren;
	
	// MOVE connection with the server
	private Place conn;

	// Avatar model
	private AvatarModel aM;
	
	// Chat Window
	private ChatWindow chatWin;

	// Avatar position and orientation
	private Float []pos = new Float[3];
	private Float []ori = new Float[4];

	public AvatarPilotView()
	{
		
	}
	/**
	 * Constructor
	 */
	public AvatarPilotView(Place conn, Hashtable options)
	{
		super.setBrowser((Browser)options.get("browser"));
		root = (DynamicObject) options.get("root");
		username = (String) options.get("USER");
		avatarRepresentation = (String) options.get("avtRep");
		this.conn = conn;
		// POS must hold 3 and ORI 4 entries, because init() indexes them directly.
		pos = (Float[])options.get("POS");
		ori = (Float[])options.get("ORI");
		
		// root comes from the options and must be non-null here.
		root.setChNodes();
		
		chatWin = (ChatWindow) options.get("chatWin");
	}

	
	
	public void init() {
		//Parameters for the model
		Hashtable options = new Hashtable();
		options.put("CLASS","Avatar");
		options.put("SRC","MOVEAvatars");
		options.put("USER",username);
		options.put("pilot",Boolean.TRUE);
		options.put("avtRep",avatarRepresentation);
		options.put("chatWin",chatWin);
		aM = new AvatarModel(conn,options);
		aM.setActualPosition(pos);
		aM.setActualOrientation(ori);
		
		super.setVRMLNodeName("avatar");
		super.addListener();

		// The loaded world must contain nodes named "PS" and "View0", or the casts and lookups
		// below fail.
		proximitySensor = getBrowser().getNode("PS");
		
		PSposition_changed = (EventOutSFVec3f) proximitySensor
		.getEventOut("position_changed");
		PSorientation_changed = (EventOutSFRotation) proximitySensor
				.getEventOut("orientation_changed");
		
		((EventOut) PSposition_changed).advise(getZone(), "avatar");
		((EventOut) PSorientation_changed).advise(getZone(), "avatar");
		defaultViewpoint = getBrowser().getNode("View0");

		// The new viewpoint takes x and z from the default viewpoint plus the avatar position but
		// keeps the default height: default (0, 1.6, 10) with pos (2, 0, -3) gives (2, 1.6, 7).
		float[] newposition = new float[3];
		float[] position = ((EventOutSFVec3f) defaultViewpoint
				.getEventOut("position_changed")).getValue();

		// Creates a user viewpoint offset from the default viewpoint
		
		Node []objectNode = super.getBrowser().createVrmlFromString(
			"Viewpoint {\n" +
			"description \"" + escapeVrmlString(username) + "\"\n" +
			"position " + (position[0]+pos[0]) + " " + position[1] + " " + (position[2]+pos[2]) + "\n" +
			"orientation " + ori[0] + " " + ori[1] + " " + ori[2] + " " + ori[3] + "\n" +
			"}\n");
		
		// The viewpoint is added to the scene first, then bound so the user's view switches to it.
		root.setaddChValue(objectNode);
			
		((EventInSFBool) objectNode[0].getEventIn("set_bind")).setValue(true);

		aM.newUser(pos,ori);
	}

	
	/**
	 * Truncates toward zero to one decimal, e.g. 1.27 gives 1.2 and -1.27 gives -1.2, so small
	 * sensor jitter yields equal values.
	 */
	public float to1d(float numb) {
		return ((int) (numb * 10)) / 10.0f;
	}

	/**
	 * Escapes quotes and backslashes so the user name cannot close the VRML string literal; a null
	 * name becomes "null".
	 */
	private static String escapeVrmlString(String s) {
		String value = String.valueOf(s);
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public String getUserName() {
		return username;
	}
	
	/**
	 * Function executed when an incoming event has been received in its field. It
	 * will depend on the object listening for this event
	 */
	public void eventPerformed() {
		
		Float newPos[] = new Float[3];
		Float newOri[] = new Float[4];
		float Position[];
		float Orientation[] = new float[4];

		// Both sensor outputs are read on every event, whichever one fired.
		Position = PSposition_changed.getValue();
		newPos[0] = new Float(to1d(Position[0]));
		newPos[1] = new Float(to1d(Position[1]));
		newPos[2] = new Float(to1d(Position[2]));

		Orientation = PSorientation_changed.getValue();
		newOri[0] = new Float(to1d(Orientation[0]));
		newOri[1] = new Float(to1d(Orientation[1]));
		newOri[2] = new Float(to1d(Orientation[2]));
		// The angle gets 3.14 added after truncation, e.g. 0.57 becomes 0.5 and is sent as 3.64.
		newOri[3] = new Float(3.14f + to1d(Orientation[3]));

		aM.moveAvatar(newPos,newOri);
	}
	
	/**
	 * Function to request the avatar to leave the session
	 */
	public void leaveSession(){
		aM.leaveSession();		
	}
	
	
	
	/**
	 * Get the avatar model associated with this pilot view
	 * @return Avatar Model
	 */
	public AvatarModel getModel(){
		return aM;
	}
}
