/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): the dialog in which the user
 * changes the password, through the application's user management client. */
package hr.fer.zpm.app.standalone.gui.dialog;

import hr.fer.zpm.app.standalone.gui.util.MessageDialog;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class ChangePswdDialog extends JDialog {

	private static UserManagementClient userManagementClient;

	public static void setUserManagementClient(UserManagementClient client) {
		userManagementClient = client;
	}

	private final JPasswordField oldPassword = new JPasswordField(15);
	private final JPasswordField newPassword = new JPasswordField(15);
	private final JPasswordField repeated = new JPasswordField(15);

	public ChangePswdDialog(Frame owner, final String user) {
		super(owner, "Promjena lozinke", true);
		oldPassword.setName("oldPassword");
		newPassword.setName("newPassword");
		repeated.setName("repeatedPassword");
		JPanel p = new JPanel(new GridLayout(4, 2, 4, 4));
		p.add(new JLabel("Stara lozinka"));
		p.add(oldPassword);
		p.add(new JLabel("Nova lozinka"));
		p.add(newPassword);
		p.add(new JLabel("Ponovljena nova lozinka"));
		p.add(repeated);
		JButton ok = new JButton("Promijeni");
		JButton cancel = new JButton("Odustani");
		p.add(ok);
		p.add(cancel);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String nova = new String(newPassword.getPassword());
				if (nova.equals("") || !nova.equals(new String(repeated.getPassword()))) {
					MessageDialog.warning(ChangePswdDialog.this, "Nova i ponovljena lozinka nisu jednake.");
					return;
				}
				try {
					userManagementClient.changePassword(user, new String(oldPassword.getPassword()), nova);
					MessageDialog.information(ChangePswdDialog.this, "Lozinka je promijenjena.", "Promjena lozinke");
					dispose();
				} catch (Exception ex) {
					MessageDialog.error(ChangePswdDialog.this, ex.getMessage(), "Promjena lozinke");
				}
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		setContentPane(p);
		pack();
		setLocationRelativeTo(owner);
	}
}
