/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): the main window of a GUI
 * application: menus, a desktop for the task windows, a status line with progress, the login and the
 * connection to the database. The sign-in (AAI) service, the help, the news and the project web page
 * cannot be had here: the login goes to the database itself, and the other three say so. */
package hr.fer.zpm.app.standalone.gui.frame;

import hr.fer.zpm.app.standalone.ApplicationContext;
import hr.fer.zpm.app.standalone.db.NodeConfigManager;
import hr.fer.zpm.app.standalone.gui.GUIApplicationContext;
import hr.fer.zpm.app.standalone.gui.dialog.ChangePswdDialog;
import hr.fer.zpm.app.standalone.gui.dialog.LoginDialog;
import hr.fer.zpm.app.standalone.gui.form.Form;
import hr.fer.zpm.app.standalone.gui.form.FormStateAutomaton;
import hr.fer.zpm.app.standalone.gui.util.MessageDialog;
import hr.fer.zpm.common.PropertyManager;
import hr.fer.zpm.db.app.standalone.ConnectionManager;
import hr.fer.zpm.db.util.DbManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

public abstract class ApplicationFrame extends JFrame {

	private static Logger logger = Logger.getLogger(ApplicationFrame.class);

	protected ActionListener mainHelpListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			MessageDialog.information(ApplicationFrame.this, "Pomoć nije instalirana na ovom računalu.", "Pomoć");
		}
	};

	private final JDesktopPane desktop = new JDesktopPane();
	private final JLabel status = new JLabel(" ");
	private final JProgressBar progress = new JProgressBar();
	private final JMenuBar menuBar = new JMenuBar();
	private final Map menuItems = new HashMap();
	private JMenu lastMenu;
	private boolean changePasswordEnabled;
	private boolean terminateNotConnected;
	private boolean useAAILogin;
	private ConnectionManager connectionManager;
	private String user;
	private String password;

	public ApplicationFrame(String appName, String title) {
		super(title);
		GUIApplicationContext.setDefaultFrame(this);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setJMenuBar(menuBar);
		createCustomMenus();
		addOptionMenu();
		addHelpMenu();
		setEnabledMenus(false);
		status.setName("status");
		JPanel statusBar = new JPanel(new BorderLayout());
		statusBar.add(status, BorderLayout.CENTER);
		statusBar.add(progress, BorderLayout.EAST);
		desktop.setPreferredSize(new Dimension(1100, 750));
		getContentPane().add(desktop, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
	}

	// --- hooks

	protected void createCustomMenus() {
	}

	/** Adds the password change (when enabled) and the exit to the menu added last. */
	protected void addOptionMenu() {
		if (changePasswordEnabled) {
			addItem(lastMenu, "Promjena lozinke", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					new ChangePswdDialog(ApplicationFrame.this, user).setVisible(true);
				}
			}, null, null);
		}
		addItem(lastMenu, "Izlaz", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		}, null, null);
	}

	/** Adds "O aplikaciji" to the menu added last. */
	protected void addHelpMenu() {
		addItem(lastMenu, "O aplikaciji", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MessageDialog.information(ApplicationFrame.this, ApplicationContext.getApplicationDisplayName(), "O aplikaciji");
			}
		}, null, null);
	}

	public abstract void initMain();

	/** Called after the connection was opened again. */
	public void executeOnReconnect() {
	}

	// --- menus

	/**
	 * Adds a menu: branch is {label, mnemonic}; each item is {"task_menu_item", label, name, title,
	 * frame class, mnemonic}, {"menu_item", label, listener, mnemonic[, icon]} or {"separator"}.
	 */
	public void addMenuBranch(Object[] branch, Object[][] items) {
		JMenu menu = new JMenu((String) branch[0]);
		menu.setMnemonic(((Character) branch[1]).charValue());
		for (int i = 0; i < items.length; i++) {
			final Object[] row = items[i];
			if (row[0].equals("task_menu_item")) {
				addItem(menu, (String) row[1], new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						openTask((String) row[2], (String) row[3], (String) row[4]);
					}
				}, (Character) row[5], null);
			} else if (row[0].equals("menu_item")) {
				addItem(menu, (String) row[1], (ActionListener) row[2], (Character) row[3], row.length > 4 ? (Icon) row[4] : null);
			} else {
				menu.addSeparator();
			}
		}
		menuBar.add(menu);
		lastMenu = menu;
	}

	private void addItem(JMenu menu, String label, ActionListener listener, Character mnemonic, Icon icon) {
		JMenuItem item = new JMenuItem(label, icon);
		item.setName(label);
		if (mnemonic != null) {
			item.setMnemonic(mnemonic.charValue());
		}
		item.addActionListener(listener);
		menu.add(item);
		menuItems.put(label, item);
	}

	public JMenuItem getMenuItem(String label) {
		return (JMenuItem) menuItems.get(label);
	}

	public void setDefaultHelpButton(JMenuItem item) {
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
	}

	public void setEnabledMenus(boolean enabled) {
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			menuBar.getMenu(i).setEnabled(enabled);
		}
	}

	// --- task windows

	/** Opens the window of a task (a BasicInternalFrame class), or brings it forward when open. */
	public void openTask(String name, String title, String className) {
		JInternalFrame[] open = desktop.getAllFrames();
		for (int i = 0; i < open.length; i++) {
			if (name.equals(open[i].getName())) {
				open[i].toFront();
				return;
			}
		}
		try {
			BasicInternalFrame frame = (BasicInternalFrame) Class.forName(className).newInstance();
			frame.setName(name);
			frame.setTitle(title);
			frame.start();
			frame.setSize(Math.min(frame.getWidth(), desktop.getWidth()), Math.min(frame.getHeight(), desktop.getHeight()));
			desktop.add(frame);
			frame.setVisible(true);
			frame.setSelected(true);
		} catch (Exception e) {
			logger.error("Opening " + className + " failed", e);
			MessageDialog.error(this, "Prozor '" + title + "' se ne može otvoriti: " + e, "Greška");
		}
	}

	/** False while a form of an open window holds a row that is being entered or changed. */
	public boolean isTaskCompleted() {
		JInternalFrame[] open = desktop.getAllFrames();
		for (int i = 0; i < open.length; i++) {
			if (open[i] instanceof FormFrame) {
				List forms = ((FormFrame) open[i]).getForms();
				for (int j = 0; j < forms.size(); j++) {
					int state = ((Form) forms.get(j)).getFsa().getState();
					if (state == FormStateAutomaton.INSERT || state == FormStateAutomaton.UPDATE) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public void clearDesktop() {
		JInternalFrame[] open = desktop.getAllFrames();
		for (int i = 0; i < open.length; i++) {
			open[i].dispose();
		}
	}

	public void closeOldTask() {
		if (desktop.getSelectedFrame() != null) {
			desktop.getSelectedFrame().dispose();
		}
	}

	public Component getSelectedChild() {
		return desktop.getSelectedFrame() != null ? (Component) desktop.getSelectedFrame() : this;
	}

	// --- status and start

	public void setStatus(String text) {
		status.setText(text.equals("") ? " " : text);
	}

	public String getStatus() {
		return status.getText().trim();
	}

	public void setChangePasswordEnabled(boolean enabled) {
		changePasswordEnabled = enabled;
	}

	public void setTerminateNotConnected(boolean terminate) {
		terminateNotConnected = terminate;
	}

	public void setDefaultConnectionManager(ConnectionManager manager) {
		connectionManager = manager;
	}

	public void setUseAAILogin(boolean use) {
		useAAILogin = use;
	}

	public void startInit() {
		initMain();
	}

	public void setInitSteps(int steps) {
		progress.setMaximum(steps);
		progress.setValue(0);
	}

	public void setStatusAndUpdateProgress(String text) {
		setStatus(text);
		progress.setValue(progress.getValue() + 1);
	}

	public void resetProgress() {
		progress.setValue(0);
	}

	public void setInitialFocus() {
		desktop.requestFocusInWindow();
	}

	public void addVersionToTitle() {
		String version = getClass().getPackage() == null ? null : getClass().getPackage().getImplementationVersion();
		if (version != null) {
			setTitle(getTitle() + " (" + version + ")");
		}
	}

	/** Warns in the log about files that an earlier run left in the temporary folder. */
	public void checkTempDirEmpty() {
		String[] left = new File(PropertyManager.getTempDir()).list();
		if (left != null && left.length > 0) {
			logger.warn(left.length + " file(s) left in " + PropertyManager.getTempDir());
		}
	}

	public void checkNews() {
		logger.info("No news service on this machine");
	}

	public void showNews() {
		MessageDialog.information(this, "Nema novosti.", "Novosti");
	}

	public void showProjectWeb() {
		MessageDialog.information(this, "Internet stranica projekta nije dostupna s ovog računala.", "Internet stranica");
	}

	// --- connection

	/**
	 * Asks for the user name and password until the database accepts them. A cancelled login ends
	 * the application when setTerminateNotConnected(true) was given.
	 */
	public void connect() {
		for (;;) {
			LoginDialog dialog = new LoginDialog(this, useAAILogin ? "Prijava (AAI)" : "Prijava");
			dialog.setVisible(true);
			if (!dialog.isConfirmed()) {
				if (terminateNotConnected) {
					System.exit(0);
				}
				return;
			}
			try {
				open(dialog.getUser(), dialog.getPassword());
				return;
			} catch (SQLException e) {
				MessageDialog.error(this, DbManager.interpret(e), "Prijava");
			}
		}
	}

	/** Opens the connection again with the same user, then lets the application rebind to it. */
	public void reconnect() throws SQLException {
		open(user, password);
		executeOnReconnect();
	}

	/** Connects to the database of the first node, through its tunnel "db" to this machine. */
	private void open(String user, String password) throws SQLException {
		NodeConfigManager.DistributionNode node = (NodeConfigManager.DistributionNode) NodeConfigManager.getNodes().get(0);
		Properties props = new Properties(node.getDatabase().getProps());
		NodeConfigManager.Tunnel tunnel = (NodeConfigManager.Tunnel) node.getTunnels().get("db");
		try {
			props.setProperty("host", InetAddress.getLocalHost().getHostAddress());
		} catch (UnknownHostException e) {
			props.setProperty("host", "localhost");
		}
		props.setProperty("port", tunnel.getPort());
		props.setProperty("username", user);
		props.setProperty("password", password);
		connectionManager.setParameters(props);
		Connection connection = connectionManager.getConnection();
		DbManager.getDefaultToolkit().getDatabaseProvider().setIsolationToDirtyRead(connection);
		DbManager.setDefaultConnection(connection);
		this.user = user;
		this.password = password;
	}
}
