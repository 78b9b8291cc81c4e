/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a form that shows one row at
 * a time, with its fields laid out as the form adds them. */
package hr.fer.zpm.app.standalone.gui.form;

import hr.fer.zpm.app.standalone.gui.frame.FormFrame;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

public abstract class FreeForm extends Form {

	public FreeForm(FormFrame frame) {
		super(frame, null);
	}

	public void addToForm() {
		setLayout(new BorderLayout());
		add(fieldPanel, BorderLayout.NORTH);
		setBorder(BorderFactory.createEtchedBorder());
	}
}
