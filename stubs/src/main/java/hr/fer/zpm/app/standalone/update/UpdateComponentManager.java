/* Stand-in for the outside framework hr.fer.zpm (no registry serves it). The real manager fetches
 * newer components of the application from its distribution server, which cannot be had here: this
 * one never finds an update. */
package hr.fer.zpm.app.standalone.update;

import hr.fer.zpm.app.standalone.ApplicationContext;
import hr.fer.zpm.common.CustomException;

public class UpdateComponentManager {

	private static UpdateMessageHandler messageHandler;

	public static void setMessageHandler(UpdateMessageHandler handler) {
		messageHandler = handler;
	}

	public static void init() {
		messageHandler.message("Update manager ready for " + ApplicationContext.getApplicationName());
	}

	public static void updateApplicationComponents() {
		try {
			updateApplicationComponents(true);
		} catch (CustomException e) {
			messageHandler.message("Update failed: " + e.getMessage());
		}
	}

	/** Returns whether a restart is needed to use new components: never, as none are found. */
	public static boolean updateApplicationComponents(boolean interactive) throws CustomException {
		messageHandler.message("No newer components found");
		return false;
	}

	/** Ends the process, so that whatever started it can start it again. */
	public static void restart() {
		messageHandler.message("Restarting");
		System.exit(0);
	}
}
