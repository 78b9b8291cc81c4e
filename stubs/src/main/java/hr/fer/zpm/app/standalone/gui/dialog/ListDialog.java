/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a dialog in which the user
 * picks from a list; the choice is null when the dialog is cancelled. */
package hr.fer.zpm.app.standalone.gui.dialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class ListDialog extends JDialog {

	private final JList list = new JList();
	private final JLabel message = new JLabel();
	private String selected;

	public ListDialog(String title) {
		setTitle(title);
		list.setName("list");
		JButton ok = new JButton("Odaberi");
		JButton cancel = new JButton("Odustani");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selected = list.getSelectedValue() == null ? null : list.getSelectedValue().toString();
				dispose();
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selected = null;
				dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(message, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	public void setSingleSelection(boolean single) {
		list.setSelectionMode(single ? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public void loadList(Vector items) {
		list.setListData(items);
	}

	public String getSelectedValueAsString() {
		return selected;
	}
}
