/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): asks for the user name and
 * password with which the application connects to the database. */
package hr.fer.zpm.app.standalone.gui.dialog;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {

	private final JTextField user = new JTextField(15);
	private final JPasswordField password = new JPasswordField(15);
	private boolean confirmed;

	public LoginDialog(Frame owner, String title) {
		super(owner, title, true);
		user.setName("username");
		password.setName("password");
		JPanel p = new JPanel(new GridLayout(3, 2, 4, 4));
		p.add(new JLabel("Korisničko ime"));
		p.add(user);
		p.add(new JLabel("Lozinka"));
		p.add(password);
		JButton ok = new JButton("Prijava");
		JButton cancel = new JButton("Odustani");
		p.add(ok);
		p.add(cancel);
		ActionListener close = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirmed = e.getActionCommand().equals("Prijava");
				dispose();
			}
		};
		ok.addActionListener(close);
		cancel.addActionListener(close);
		getRootPane().setDefaultButton(ok);
		setContentPane(p);
		pack();
		setLocationRelativeTo(owner);
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public String getUser() {
		return user.getText().trim();
	}

	public String getPassword() {
		return new String(password.getPassword());
	}
}
