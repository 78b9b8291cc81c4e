/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a window of the application
 * frame's desktop, which builds its content in init. */
package hr.fer.zpm.app.standalone.gui.frame;

import javax.swing.JInternalFrame;

public abstract class BasicInternalFrame extends JInternalFrame {

	public BasicInternalFrame() {
		super("", true, true, true, true);
	}

	protected abstract void init();

	/** Builds the window; the application frame calls it once the window is made. */
	public void start() {
		init();
	}
}
