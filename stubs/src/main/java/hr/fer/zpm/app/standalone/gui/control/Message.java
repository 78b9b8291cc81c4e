/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): kinds of form messages. */
package hr.fer.zpm.app.standalone.gui.control;

public class Message {

	public static final int INFO = 0;
	/** A message that the user must act on: it is shown in red, with a beep. */
	public static final int ALERT = 1;
}
