/*
 * Connects AWT chat widgets to a ChatModel and a Place. Entering text sends a public line, or with
 * /priv a private one, through the model; activating a name in the user list opens a private
 * window. As ChatListener it appends the model's lines to the text area, and as PlaceListener it
 * shows incoming MSG entries and rebuilds the user list on every join, leave or users change.
 */
package ants.move.core.teacher.chat;

import ants.core.Place;
import ants.core.PlaceListener;
import ants.move.core.models.chat.ChatListener;
import ants.move.core.models.chat.ChatModel;
import ants.util.Debug;

import java.awt.List;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/** 
 *  Manages the window design, gets chat messages and updates
 *  ChatModel object, using PrivateChatWindow for private chat.
 */

public class ChatWindow implements ChatListener,PlaceListener {

	private TextArea chatArea;
	private TextField chatField;
	private ChatModel internalModel;
	private List chatUsers;
	private Place conn;

	/**
	 * The model and this window both listen on the same place, so one users-changed event rebuilds
	 * the list here and also comes back as the model's update line.
	 */
	public ChatWindow(ChatModel chatM, TextField Tfield, TextArea Tarea, List Users, Place conn) {
		this.internalModel = chatM;
		internalModel.addChatListener(this);
		this.chatField = Tfield;
		this.chatArea = Tarea;
		this.chatUsers = Users; 
		this.conn=conn;
		//Adding this class as a PlaceListener
		try {
			conn.addPlaceListener(this);
		} catch (Exception e) {
			Debug.error(e);
		}
		init();
	}

	public void init() {

		// Send a message
		chatField.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				chatField_actionPerformed(e);
			}
		});

		// Open private conversation
		chatUsers.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				chatUsers_actionPerformed(e);
			}
		});
		
		addUsers();

	}
	
	public void addUsers(){
		Vector users= conn.getUsers();
		// The list is cleared first; if the place returns null it stays empty.
		chatUsers.removeAll();
		if(users != null){
			Enumeration enumeration= users.elements();
			while (enumeration.hasMoreElements()){
				String user= (String)enumeration.nextElement();
				chatUsers.add(user);	
			}
		}
	}

	public void consoleMessage(String message) {
			chatArea.append(message+"\n");
	}

	public void chatField_actionPerformed(ActionEvent e) {
		try {
			// Whitespace-only text passes this check, but nextToken then throws, which the catch
			// below logs.
			if (!chatField.getText().equals("")) {
				StringTokenizer t = new StringTokenizer(chatField.getText());
				String token = t.nextToken();

				// When /priv is used to send a message
				// User is the receptor of the message
				if (token.equalsIgnoreCase("/priv")) {
					String user = new String(t.nextToken());

					// msg contains the message
					String msg = new String();
					// Remaining words are rejoined with single spaces plus a trailing one: /priv
					// u1 hello   there sends hello there and a space to u1.
					while (t.hasMoreTokens()) {
						token = t.nextToken();
						msg = msg + token + " ";
					}
					internalModel.sendPrivateMsg(user, msg);
				}
				// Public message
				else {
					internalModel.sendMsg(chatField.getText());
				}
				// Reached only when nothing above threw, so /priv with no recipient keeps the
				// typed text in the field.
				chatField.setText("");
			}

		} catch (Exception fs) {
			System.err.println("Exception trying to send message " + fs);
		}

	}

	public void chatUsers_actionPerformed(ActionEvent e) {
		try {
			System.err.println("Opening private chat window for "
				+ conn.getUser()
				+ "and "
				+ chatUsers.getSelectedItem());
			PrivateChatWindow p =
				new PrivateChatWindow(
				chatUsers.getSelectedItem(),
				conn,
				internalModel);

		} catch (Exception g) {
			System.err.println(
				"Exception trying to get user from chat users list "
					+ g);
		}
	}

	
	public void writeLine(String msg) {
		// No newline is added because model lines already end with one, unlike consoleMessage.
		chatArea.append(msg);

	}

	

	public void userJoined(String user) {
		chatUsers.removeAll();
		addUsers();
	}

	public void userLeft(String user) {
		chatUsers.removeAll();
		addUsers();
	}

	public void onMessage(Hashtable msg) {
		String message;
		// Only the MSG entry is shown; nothing is appended when it is absent.
		if((message= (String)msg.get("MSG"))!=null){
			chatArea.append(message);
		}
		
	}

	public void usersChanged(String users) {
		chatUsers.removeAll();
		addUsers();
	}

	public void addThing(String s) {
		}

	public void removeThing(String s) {
		

	}

	
}
