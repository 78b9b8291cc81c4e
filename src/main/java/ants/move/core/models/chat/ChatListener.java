/*
 * Callback through which a chat model pushes ready-formatted text lines to a display.
 */
package ants.move.core.models.chat;

public interface ChatListener {
	
	public void writeLine (String msg);
	
}
