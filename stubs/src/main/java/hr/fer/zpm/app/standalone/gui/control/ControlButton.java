/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a toolbar button of a form
 * frame; its name is the action that it runs. */
package hr.fer.zpm.app.standalone.gui.control;

import javax.swing.JButton;

public class ControlButton extends JButton {

	public ControlButton(String action) {
		super(action);
		setName(action);
		setActionCommand(action);
	}
}
