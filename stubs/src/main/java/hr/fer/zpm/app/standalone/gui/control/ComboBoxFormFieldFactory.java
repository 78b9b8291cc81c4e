/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): makes a form field that
 * offers fixed values under their labels and icons. */
package hr.fer.zpm.app.standalone.gui.control;

import hr.fer.zpm.app.standalone.gui.form.Form;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;

public class ComboBoxFormFieldFactory {

	/**
	 * values and labels are parallel; defaultValue is what a new row gets. With nullAllowed the first
	 * choice is empty; with editable the user may also type a value.
	 */
	public static FormField createComboBoxFormField(String name, String label, String toolTip, int width,
			final String[] values, final String[] labels, final Icon[] icons, final String defaultValue,
			boolean nullAllowed, boolean editable, Form form) {
		final String[] vals = nullAllowed ? prepend("", values) : values;
		final String[] disp = nullAllowed ? prepend("", labels) : labels;
		final JComboBox combo = new JComboBox(disp);
		combo.setEditable(editable);
		combo.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean sel, boolean focus) {
				super.getListCellRendererComponent(list, value, index, sel, focus);
				int i = Arrays.asList(disp).indexOf(value);
				setIcon(i >= vals.length - values.length && icons != null ? icons[i - (vals.length - values.length)] : null);
				return this;
			}
		});
		combo.setSelectedIndex(-1);
		return new FormField(name, label, toolTip, form) {
			public JComponent getComponent() {
				return combo;
			}

			public String getText() {
				Object item = combo.getSelectedItem();
				int i = item == null ? -1 : Arrays.asList(disp).indexOf(item);
				return i >= 0 ? vals[i] : item == null ? "" : item.toString();
			}

			public void setText(String text) {
				int i = Arrays.asList(vals).indexOf(text);
				combo.setSelectedIndex(i);
			}

			public void setEditable(boolean enabled) {
				combo.setEnabled(enabled);
			}

			public void showValue() {
				setText(getWrapperField().isNull() && form.isNewRow() ? defaultValue : getWrapperField().getString());
			}
		};
	}

	private static String[] prepend(String first, String[] rest) {
		String[] all = new String[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}
}
