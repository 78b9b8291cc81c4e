/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a text field of a form,
 * width characters wide. */
package hr.fer.zpm.app.standalone.gui.control;

import hr.fer.zpm.app.standalone.gui.form.Form;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class TextFormField extends FormField {

	private final JTextField textField;

	public TextFormField(String name, String label, String toolTip, int width, Form form) {
		super(name, label, toolTip, form);
		textField = new JTextField(width);
		if (!toolTip.equals("")) {
			textField.setToolTipText(toolTip);
		}
	}

	public JComponent getComponent() {
		return textField;
	}

	public String getText() {
		return textField.getText();
	}

	public void setText(String text) {
		textField.setText(text);
	}

	public void setEditable(boolean editable) {
		textField.setEditable(editable);
	}
}
