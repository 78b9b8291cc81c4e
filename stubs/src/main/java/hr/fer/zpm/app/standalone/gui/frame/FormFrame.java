/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a window with forms and a
 * message line. The toolbar's actions go to the form that the user worked in last. */
package hr.fer.zpm.app.standalone.gui.frame;

import hr.fer.zpm.app.standalone.gui.control.Message;
import hr.fer.zpm.app.standalone.gui.form.Form;
import hr.fer.zpm.db.util.DbManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

public abstract class FormFrame extends BasicInternalFrame {

	protected final List forms = new ArrayList();
	protected Form activeForm;
	protected final JLabel messageLabel = new JLabel(" ");

	public List getForms() {
		return forms;
	}

	public void setActiveForm(Form form) {
		if (activeForm != form) {
			activeForm = form;
			refreshActions();
		}
	}

	/** Enables the actions that the active form and this frame allow now. */
	public void refreshActions() {
	}

	public boolean isActionPermittedByFrame(String action) {
		return true;
	}

	public void setWaitCursor() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void setDefaultCursor() {
		setCursor(Cursor.getDefaultCursor());
	}

	public void setMessage(SQLException e) {
		setMessage(DbManager.interpret(e), Message.ALERT);
	}

	public void setMessage(String message, int type) {
		messageLabel.setName("message");
		messageLabel.setText(message.equals("") ? " " : message);
		messageLabel.setForeground(type == Message.ALERT ? Color.red : Color.black);
		if (type == Message.ALERT) {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	public String getMessage() {
		return messageLabel.getText().trim();
	}
}
