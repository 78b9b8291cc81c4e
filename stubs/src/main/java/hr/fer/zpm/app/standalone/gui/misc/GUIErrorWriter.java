/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): an error that nothing
 * catches is logged and shown to the user over the application frame. */
package hr.fer.zpm.app.standalone.gui.misc;

import hr.fer.zpm.app.standalone.gui.frame.ApplicationFrame;
import hr.fer.zpm.app.standalone.gui.util.MessageDialog;

import org.apache.log4j.Logger;

public class GUIErrorWriter {

	private static ApplicationFrame applicationFrame;

	public static void initGUIWriter() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				Logger.getLogger("UNHANDEXC_LOGGER").error("Unhandled exception in " + t.getName(), e);
				MessageDialog.error(applicationFrame, e.toString(), "Greška");
			}
		});
	}

	public static void setApplicationFrame(ApplicationFrame frame) {
		applicationFrame = frame;
	}
}
