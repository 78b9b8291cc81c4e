/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a control of a form, bound
 * to a wrapper field. By default the user may enter and change the fields of the columns of the
 * form's own table, and no other. */
package hr.fer.zpm.app.standalone.gui.control;

import hr.fer.zpm.app.standalone.gui.form.Form;
import hr.fer.zpm.db.wrapper.WrapperField;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;

public abstract class FormField {

	protected final String name;
	protected final String label;
	protected final Form form;
	protected WrapperField wrapperField;
	protected boolean inputEnabled;
	protected boolean updateEnabled;

	protected FormField(String name, String label, String toolTip, Form form) {
		this.name = name;
		this.label = label;
		this.form = form;
	}

	/** Binds the field; called by Form.addFormField. */
	public void bind(WrapperField field) {
		wrapperField = field;
		boolean own = field.getWrapper() == form.getWrapper() && form.getWrapper().getColumnFields().contains(field);
		inputEnabled = own;
		updateEnabled = own;
		getComponent().setName(name);
		getComponent().addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				form.fieldFocusGained(FormField.this);
			}

			public void focusLost(FocusEvent e) {
				form.fieldFocusLost(FormField.this);
			}
		});
	}

	public abstract JComponent getComponent();

	/** The text shown, or for a choice the value behind it. */
	public abstract String getText();

	public abstract void setText(String text);

	public abstract void setEditable(boolean editable);

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public WrapperField getWrapperField() {
		return wrapperField;
	}

	public void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
	}

	public boolean isInputEnabled() {
		return inputEnabled;
	}

	public void setUpdateEnabled(boolean enabled) {
		updateEnabled = enabled;
	}

	public boolean isUpdateEnabled() {
		return updateEnabled;
	}

	/** Shows the wrapper field's value. */
	public void showValue() {
		setText(wrapperField.getFormatted());
	}

	/** Puts what is shown into the wrapper field. */
	public void storeValue() {
		wrapperField.setValue(getText());
	}

	public String toString() {
		return getText();
	}
}
