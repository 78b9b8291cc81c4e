package ants.move.core.views.avatar;

import ants.core.Place;
import ants.move.core.models.avatar.AvatarListener;
import ants.move.core.models.avatar.AvatarModel;
import ants.move.core.teacher.chat.ChatWindow;
import ants.move.core.views.DynamicObject;

import java.io.BufferedInputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventIn;
import vrml.external.field.EventInMFNode;
import vrml.external.field.EventInSFBool;
import vrml.external.field.EventInSFRotation;
import vrml.external.field.EventInSFTime;
import vrml.external.field.EventInSFVec3f;

/**
 * Class to control avatars of other users
 */

public class AvatarView extends DynamicObject implements AvatarListener {

	// Avatar height
	private float avatarHeight = 1.75f;
	
	// Avatar node
	private Node[] avatarNodes;
	private Node[] auxAvtrNodes;
	private Node[] avatarTxt;
	
	// Node of the root of the VRML tree
	private DynamicObject root;
	
	//Avatar eventObjects
	private EventInSFVec3f avatarPosition = null;
	private EventInSFRotation avatarRotation = null;
	private EventInSFTime startTime = null; 
	private EventInSFTime stopTime = null;
	private EventInSFBool enableGreeting = null;
	private EventInSFBool enableHandUp = null;
	private EventInSFBool enableHandDown = null;
	private EventInSFBool enablePoint = null;

	// Default viewpoint of the avatar
	private Node defaultViewpoint;

	// Avatar and user name
	private String username;
	private Place conn;
	
	// Thread for movements
	private AvatarMovement movementsThread;

	// Avatar VRML file 
	private String avatarRepresentation;
	
	// External field for adding nodes to the VRML tree
	private EventInMFNode avtAddChildren;
	private EventInMFNode avtRemChildren;

	// Avatar Model
	private AvatarModel aM;
	
	// Chat Window
	private ChatWindow chatWin;
	  
	// Avatar number
	private int avatarNum;
	
	// Avatar node
	private Node []avatarBody;
	
	//Avatar position and orientation
	Float []pos = new Float[3];
	Float []ori = new Float[4];
	
	// Flag to indicate if the avatar has to be destroyed immediately or not
	private boolean toBeDestroyed = false;
	private boolean avatarLoaded = false;
	private boolean greeting = false;
	private boolean dancing = false;
	
	public AvatarView()
	{
		
	}
	
	/**
	 * Constructor
	 * @param conn Connection with the server
	 * @param options Options for the creation of the avatar
	 */
	public AvatarView(Place conn, Hashtable options){
		// Also needs "avatarNum" as a decimal string; a missing or non-numeric value throws
		// NumberFormatException.
		super.setBrowser((Browser)options.get("browser"));
		root = (DynamicObject) options.get("root");
		username = (String) options.get("USER");
		avatarRepresentation = (String) options.get("avtRep");
		avatarNum = Integer.parseInt((String)options.get("avatarNum"));
		this.conn = conn;
		pos = (Float[])options.get("POS");
		ori = (Float[])options.get("ORI");
		
		root.setChNodes();
		
		chatWin = (ChatWindow) options.get("chatWin");
	}


	/**
	 * Reads only the first entry of the zip at avatarRepresentation. On any read error it prints
	 * the error and goes on with the text read so far.
	 */
	public void loadAvatar(){
	
		String language = new String();
		String st = new String();
		byte[] ba = new byte[1024];
		
		// create an input stream using the openStream from the URL class
		ZipInputStream bis = null;
		try{
			URL url = new URL(avatarRepresentation);
	
			bis = new ZipInputStream(new BufferedInputStream(
					url.openStream()));
	
			ZipEntry entry;
	
			if ((entry = bis.getNextEntry()) != null) {
				System.err.println("[ MOVE! ] - Loading compressed avatar file: " + entry);
	
				int iread = 0;
	
				while ((iread = (bis.read(ba, 0, 1024))) != -1) {
					language = new String(ba);
	
					// On a short read only the iread new bytes are kept, so bytes left from the
					// previous chunk are not appended.
					if (iread != 1024) {
						byte[] aba = new byte[iread];
	
						for (int i = 0; i < iread; i++) {
							aba[i] = ba[i];
						}
						language = new String(aba);
					}
					st += language;
				}
				System.err.println("[ MOVE! ] - Avatar file " + entry + " loaded.");
			}
		} catch (Exception e) {
			System.err.println("Exception occured in avatar file: " + avatarRepresentation);
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ce) {
				}
			}
		}
		
		// The name label is white text of size 0.15, offset by (-0.2, 0.3, 0) inside the avatar's
		// Transform.
		avatarTxt = getBrowser().createVrmlFromString(
				"Transform { translation -0.2 0.3 0 children [ Shape { appearance Appearance { material Material { diffuseColor 1 1 1 }  } " +
				"geometry Text { string \"" + escapeVrmlString(username) + "\" fontStyle FontStyle { horizontal TRUE " +
				" size 0.15 } } } ] }");
		
		auxAvtrNodes = getBrowser().createVrmlFromString(st);

		// o stays null, so every lookup below uses getEventIn. init() must have run first, since
		// avatarNodes comes from it.
		Object o = null;
		
		// Get the eventIn objects
		avatarPosition = (EventInSFVec3f) (o == null?avatarNodes[0].getEventIn("translation"):((EventIn) o));
		avatarRotation = (EventInSFRotation) (o == null?avatarNodes[0].getEventIn("rotation"):((EventIn) o));
			
		// If the loaded file's first node has no set_gesture12 event, startTime is not assigned,
		// so AvatarMovement skips it and the avatar is not animated.
		try{
			startTime = (EventInSFTime) (o == null?auxAvtrNodes[0].getEventIn("set_gesture12"):((EventIn) o));
			startTime.setValue(System.currentTimeMillis()/1000);
		}catch(Exception e){
			System.err.println("[MOVE] - Avatar not compatible with H-Anim v1.1 standard.");
			System.err.println("[MOVE] - Avatar will not be animated.");
		}
		
		// Set even when download or parsing failed, so later moves go to AvatarMovement.
		avatarLoaded = true;
	}
	
	public void init() {
		//Parameters for the model
		Hashtable options = new Hashtable();
		options.put("CLASS","Avatar");
		options.put("SRC","MOVEAvatars");
		options.put("USER",username);
		options.put("pilot",Boolean.FALSE);
		options.put("avtRep",avatarRepresentation);
		options.put("chatWin", chatWin);
		
		aM = new AvatarModel(conn,options);
		aM.addAvatarListener(this);	
		aM.setActualPosition(pos);
		aM.setActualOrientation(ori);
		
		try{
			// An empty Transform at the starting pose; the body and label are added to it later by
			// showAvatar.
			String preObject ="Transform\n" +
			"{\n" +
			"rotation " + ori[0] + " " + ori[1] + " " + ori[2] + " " + ori[3] + "\n" +
			"translation " + pos[0] + " " + pos[1] + " " + pos[2] + "\n" +
			"children []\n" +
			"}\n";
			avatarNodes = getBrowser().createVrmlFromString(preObject);
			
			// Adds the avatar transform to the scene
			root.setaddChValue(avatarNodes);
			
			avtAddChildren = (EventInMFNode) avatarNodes[0].getEventIn("addChildren");
			avtRemChildren = (EventInMFNode) avatarNodes[0].getEventIn("removeChildren");

		}catch(Exception e){
			System.err.println("Exception capturing avatar: " + e);
			e.printStackTrace();
		}
		
		// Replays a destroy request that arrived before init() finished.
		if(toBeDestroyed)
			destroyAvatar();
	}
	
	
	public float to1d( float numb)
	{
		return ((int)(numb*10))/10.0f;
	}
	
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
	

	
	public String getUserName(){
		return username;
	}

	
	/**
	 * Function to be called when a move event arrives
	 * @param pos New position of the avatar
	 * @param ori New orientation of the avatar
	 */
	public void moveAvatar(float[] pos, float[] ori){
		// The first move event only loads and shows the body; its position is not applied. After
		// hideAvatar the file is downloaded again on the next move.
		if(avatarLoaded)
			new AvatarMovement(new AvatarInformation(avatarPosition,avatarRotation,
																	   startTime,stopTime, pos,ori));
		else{
			loadAvatar();
			showAvatar();
		}
	}

	/**
	 * Removes body and label but keeps the empty Transform. avatarLoaded stays true.
	 */
	public void destroyAvatar()
	{
		// Remove avatar from the listeners
		if(avatarLoaded){
			aM.removeAvatarListener(this);
			// Body and name label are separate node arrays, so each needs its own removeChildren.
			avtRemChildren.setValue(auxAvtrNodes);
			avtRemChildren.setValue(avatarTxt);
		}
		toBeDestroyed = true;	
	}
	

	/**
	 * Drops the node references and clears avatarLoaded, so the next move reloads the avatar file.
	 */
	public void hideAvatar(){
		if(avatarLoaded){
			avtRemChildren.setValue(auxAvtrNodes);
			avtRemChildren.setValue(avatarTxt);
			avatarLoaded = false;
			auxAvtrNodes = null;
			avatarTxt = null;
		}	
	}
	

	/**
	 * Does nothing until loadAvatar has set avatarLoaded.
	 */
	public void showAvatar(){
		if(avatarLoaded){
			avtAddChildren.setValue(auxAvtrNodes);
			avtAddChildren.setValue(avatarTxt);
		}
	}
	
	/**
	 * Function to request the avatar to leave the session
	 */
	public void leaveSession(){
		aM.leaveSession();		
	}
	
	/**
	 * Toggles the greeting gesture of the avatar. loadAvatar looks up no greeting event in the
	 * avatar file, so enableGreeting stays null and, as with dancing, nothing is shown.
	 */
	public void greetAvatar(){
		if(enableGreeting == null){
			return;
		}
		if(!greeting){
			enableGreeting.setValue(true);
			greeting = true;
		}else{
			enableGreeting.setValue(false);
			greeting = false;
		}
	}
	
	/**
	 * Get the avatar model associated with this view
	 * @return Avatar Model
	 */
	public AvatarModel getModel(){
		return aM;
	}

	/**
	 * Function to request the avatar to dance
	 */
	public void danceAvatar(){
		if(!dancing){
			dancing = true;
		}else{
			dancing = false;
		}
	}
}
