package ants.move.core.teacher.chat;

import ants.core.Place;
import ants.move.core.models.chat.ChatModel;
import ants.move.core.teacher.Windows;

/**
 *  Window for a private conversation with another user.
 */

public class PrivateChatWindow extends Windows{

	private String toUser;
	private Place conn;
	private ChatModel cM;

	public PrivateChatWindow(String user, Place s, ChatModel model){
	}
	
}
