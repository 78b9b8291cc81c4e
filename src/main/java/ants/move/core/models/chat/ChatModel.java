/*
 * Wraps a Place as a chat channel, sending public and private lines prefixed with the sender's
 * name and turning user join, leave and change notifications into text lines for its one
 * ChatListener. addChatListener must be called before a public send fails or a user event arrives,
 * since those paths call the listener directly.
 */
package ants.move.core.models.chat;

import ants.core.Place;
import ants.core.PlaceListener;
import ants.util.Debug;

import java.util.Hashtable;

public class ChatModel implements PlaceListener {

	// The chat place
	private Place conn;

	// The user of this connection
	private String username;

	// The listener that will receive messages.
	private ChatListener cL;

	private String clss;

	private String src;

	/**
	 * If registering as a place listener fails, the error is only logged and the model can still
	 * send; the user name is read once here and reused in every message.
	 */
	public ChatModel(Place conn) {
		this.conn = conn;
		try {
			this.conn.addPlaceListener(this);
		} catch (Exception e) {
			Debug.error(e);
		}
		username = conn.getUser();
	}

	public void addChatListener(ChatListener cL) {
		this.cL = cL;
	}

	public void sendMsg(String msg) {
		try {
			// For user u1 and text hi the place receives u1: hi followed by a newline.
			conn.send(username + ": " + msg + "\n");
		} catch (Exception e) {

			System.err.println("Exception: Chat.sendMsg " + e);
			cL.writeLine("Message could not be sent: " + msg + "\n");

		}

	}

	public void sendPrivateMsg(String username, String msg) {
		try {
			// Private lines read MESSAGE FROM, the sender, a colon and two spaces before the text;
			// a failure here is only logged, not shown to the listener.
			conn.send2(username, "MESSAGE FROM " + this.username + ":  " + msg + "\n");
		} catch (Exception e) {
			System.err.println("Exception: Chat.sendPrivateMsg " + e);
		}
	}

	public String getUserName() {
		return this.username;
	}

	public Place getPlace() {
		return this.conn;
	}

	/* empty methods necessary to implement the PlaceListener Interface */
	/** Thing add notification. */
	public void addThing(String name) {
	}

	/** Thing remove notification. */
	public void removeThing(String name) {
	}

	/** Users changed notification. */
	public void usersChanged(String names) {
		cL.writeLine("Users list has been updated.\n");
	}

	/**
	 * Incoming chat text is not shown here; ChatWindow.onMessage shows it when it listens on the
	 * same place.
	 */
	public void onMessage(Hashtable message) {
		
	}
	public void userLeft(String user) {
		cL.writeLine("User " + user + " has left this place.\n");
	}

	public void userJoined(String user) {
		cL.writeLine("User " + user + " has joined this place.\n");
	}

}
