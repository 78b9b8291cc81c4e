/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): update messages of a GUI
 * application. As no update is ever found there is nothing to ask the user, so they are logged. */
package hr.fer.zpm.app.standalone.update.gui;

import hr.fer.zpm.app.standalone.update.UpdateMessageHandler;

import org.apache.log4j.Logger;

public class GUIMessageHandler implements UpdateMessageHandler {

	public void message(String text) {
		Logger.getLogger(GUIMessageHandler.class).info(text);
	}
}
