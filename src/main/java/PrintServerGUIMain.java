/*
 * Builds and starts the desktop print-server client. main sets up logging, application names, user
 * settings, dev mode, node configuration, the calendar, the transaction handler and the update
 * handler, then constructs the frame. The constructor shows the frame and calls startInit.
 * initMain installs the Informix database toolkit and queues a five-step startup on the Swing
 * event thread: JVM check, connect, component update, institution selection and news. The menu
 * hooks add a task branch, an options branch for changing the base institution and a help branch,
 * then delegate to the superclass; Globals holds the selected institution and login row that the
 * status line and executeOnReconnect read.
 */
import hr.fer.zpm.app.standalone.ApplicationContext;
import hr.fer.zpm.app.standalone.LoggingContext;
import hr.fer.zpm.app.standalone.UserPropertyManager;
import hr.fer.zpm.app.standalone.db.NodeConfigManager;
import hr.fer.zpm.app.standalone.gui.GUIApplicationContext;
import hr.fer.zpm.app.standalone.gui.calendar.CalendarDialog;
import hr.fer.zpm.app.standalone.gui.dialog.ChangePswdDialog;
import hr.fer.zpm.app.standalone.gui.frame.ApplicationFrame;
import hr.fer.zpm.app.standalone.gui.misc.GUIErrorWriter;
import hr.fer.zpm.app.standalone.gui.misc.GUITransactionHandler;
import hr.fer.zpm.app.standalone.gui.util.MessageDialog;
import hr.fer.zpm.app.standalone.update.UpdateComponentManager;
import hr.fer.zpm.app.standalone.update.gui.GUIMessageHandler;
import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.common.PropertyManager;
import hr.fer.zpm.db.app.standalone.TransactionManager;
import hr.fer.zpm.db.provider.informix.standalone.StandaloneInformixConnectionManager;
import hr.fer.zpm.db.provider.informix.standalone.StandaloneInformixDatabaseProvider;
import hr.fer.zpm.db.provider.informix.standalone.StandaloneInformixExceptionInterpreter;
import hr.fer.zpm.db.util.DatabaseProvider;
import hr.fer.zpm.db.util.DatabaseToolkit;
import hr.fer.zpm.db.util.DbManager;
import hr.fer.zpm.db.util.SQLExceptionInterpreter;
import hr.fer.zpm.db.wrapper.DbStatement;
import hr.fer.zpm.dev.DevApplication;
import hr.fer.zpm.dev.DevCompilation;
import hr.fer.zpm.dev.IDEApplication;

import isvu.app.standalone.gui.util.Globals;
import isvu.app.standalone.gui.util.IsvuCalendarProvider;
import isvu.app.standalone.gui.util.IsvuFunctions;
import isvu.app.standalone.gui.util.TemUstanovaTreeDialog;
import isvu.util.service.IsvuUserManagementClient;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class PrintServerGUIMain extends ApplicationFrame implements DevCompilation {

	/**
	 * Used both as the application name registered in main and as the frame name passed to the
	 * constructor.
	 */
	public static String APP_NAME = "printserver";
	/**
	 * Receives the fatal node-configuration error and the debug trace of each startup step.
	 */
	private static Logger unhLogger = Logger.getLogger("UNHANDEXC_LOGGER");

	/**
	 * Each task is described by four constants (internal name, window title, menu label and fully
	 * qualified frame class), which together form one task_menu_item row in createCustomMenus.
	 */
	public static final String PRINTERSERVER_NAME = "printerServer";
	public static final String PRINTERSERVER_TITLE = "Printer server";
	public static final String PRINTERSERVER_MENU = "Printer server";
	public static final String PRINTERSERVER_CLASS =
		"isvu.app.standalone.gui.frame.printserver.PrintServerFrame";
		
	public static final String CLIENTVU_NAME = "clientvu";
	public static final String CLIENTVU_TITLE = "Računalo";
	public static final String CLIENTVU_MENU = CLIENTVU_TITLE;
	public static final String CLIENTVU_CLASS =
		"isvu.app.standalone.gui.frame.admin.ClientVUFrame";

	public static final String UPRAVLJANJESERVISOM_NAME = "upravljanjeServisom";
	public static final String UPRAVLJANJESERVISOM_TITLE = "Upravljanje servisom";
	public static final String UPRAVLJANJESERVISOM_MENU = UPRAVLJANJESERVISOM_TITLE;
	public static final String UPRAVLJANJESERVISOM_CLASS =
		"isvu.app.standalone.gui.frame.printserver.UpravljanjeServisomFrame";
		
	protected void createCustomMenus() {
		ActionListener a = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		};
		
		// Builds a top-level "Računalo" menu with mnemonic R and two task items; each row gives
		// kind, label, name, title, class and mnemonic, in that order.
		addMenuBranch(
			new Object[] { CLIENTVU_MENU, new Character('R')},
			new Object[][] {
					{"task_menu_item", PRINTERSERVER_MENU, PRINTERSERVER_NAME,
			 					PRINTERSERVER_TITLE, PRINTERSERVER_CLASS, new Character('P')},
					{"task_menu_item", UPRAVLJANJESERVISOM_MENU, UPRAVLJANJESERVISOM_NAME,
						UPRAVLJANJESERVISOM_TITLE, UPRAVLJANJESERVISOM_CLASS, new Character('U')}
					});
	}
	
	
	protected void addOptionMenu() {
		ActionListener a = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The institution can only be switched when the current task is completed;
				// otherwise a warning appears over the selected child window and nothing changes.
				if (isTaskCompleted()) {
					// The desktop is cleared and the old task closed before the dialog opens, so
					// no open window keeps working with the previous institution;
					// displayTemUstanova runs last to put the new choice in the status line.
					clearDesktop();
					closeOldTask();
					openTemUstanova();
					displayTemUstanova();
				} else {
					MessageDialog.warning(getSelectedChild(),
							"Niste završili započetu akciju!");
				}
			}
		};
		addMenuBranch(
				new Object[] { "Opcije", new Character('O')},
				new Object[][] {
						{"menu_item", "Promjena temeljne ustanove", 
										a, new Character('t')}
						});
		
		setChangePasswordEnabled(true);
		// The client is set statically on ChangePswdDialog, so it applies to every password dialog
		// opened afterwards.
		ChangePswdDialog.setUserManagementClient(new IsvuUserManagementClient());
		
		super.addOptionMenu();		
	}
	
	
	
	private void openTemUstanova() {
		// The dialog gets this frame as its owner; the chosen institution is read afterwards from
		// Globals.temUstanova, not from a return value.
		new TemUstanovaTreeDialog(this);
	}
	
	
	private void displayTemUstanova() {
			String infoTekst;
			// If the parent unit's name is empty, only the institution's own name is shown;
			// otherwise parent "A" and unit "B" give "A - B".
			if (Globals.temUstanova.genOrgJed.nazOrgJed.getString().equals(""))
				infoTekst = Globals.temUstanova.nazOrgJed.getString();
			else
				infoTekst = Globals.temUstanova.genOrgJed.nazOrgJed.getString() +
					" - " +
					Globals.temUstanova.nazOrgJed.getString();
			// In dev mode the login name and role are appended, e.g. " (user / role)". If getRole
			// throws, the role part is skipped but the closing parenthesis is still added, giving
			// " (user)".
			if (DevApplication.isDevApp()) {
				infoTekst += " (" + Globals.rtOrgJed.login_name.getString();
				try {
					infoTekst += " / " + IsvuFunctions.getRole();
				} catch (Exception ex) {
				}
				infoTekst += ")";
			}
			setStatus(infoTekst);

	}
	
	
	protected void addHelpMenu() {
		ActionListener a1 = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showProjectWeb();
			}
		};
		ActionListener a2 = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showNews();
			}
		};

		// The same label is later passed to getMenuItem to find the default help button, so the
		// text and the lookup must stay identical.
		String ALL_HELP = "ISVU pomoć";
		String APP_WEB = "Internet stranica projekta ISVU";
		String APP_NEWS = "Novosti o aplikaciji '" + ApplicationContext.getApplicationDisplayName() + "'";
		// The icon depends on the GUI version: version 1 uses the 16-pixel GIFs and any other
		// version uses the tango PNGs; main sets version 2.
		addMenuBranch(
				new Object[] { "Pomoć", new Character('P')},
				new Object[][] {
				  {"menu_item", ALL_HELP, mainHelpListener, new Character('I'),
				  	GUIApplicationContext.getGuiVersion() == 1	?
						GUIApplicationContext.getSystemIcon("help16.gif") :
				  	GUIApplicationContext.getSystemIcon("tango/apps/help-browser.png")},
				  {"separator"},		  
					{"menu_item", APP_WEB, a1, new Character('p'),
						GUIApplicationContext.getGuiVersion() == 1	?
						GUIApplicationContext.getSystemIcon("home16.gif") :
						GUIApplicationContext.getSystemIcon("tango/apps/internet-web-browser.png")
					},
					{"menu_item", APP_NEWS, a2, new Character('S')},
					{"separator"}
				});
		// Has to follow addMenuBranch, because the item is looked up by its label.
		setDefaultHelpButton(getMenuItem(ALL_HELP));
		super.addHelpMenu();
	}
	
	

	public static void main(String args[]) {

		// Logging starts first so that later startup failures can be logged, and the names are set
		// before the display name is built into the frame title.
		LoggingContext.init();
		
		// postavljanje imena aplikacije
		ApplicationContext.setApplicationName(APP_NAME);
		ApplicationContext.setApplicationDisplayName("PrintServer");
		
		// preuzimanje postavki korisnika
		UserPropertyManager.init();
		
		GUIErrorWriter.initGUIWriter();
		
		GUIApplicationContext.setGuiVersion(2);
		
		// postavljamo verziju
		String devVersion = PropertyManager.getSystemProperty("isDev");
		// The value "true" or "false" sets the dev flag accordingly; any other value sets it to
		// null.
		if (devVersion.equals("true"))
			DevApplication.setDevApp(true);
		else if (devVersion.equals("false"))
			DevApplication.setDevApp(false);
		else
			DevApplication.setDevApp(null);
		IDEApplication.readVMArgumentAndSetIdeApp();
		
		// ucitavanje postavki (konfiguracija lokalnog racunala)
		try {
			// If the local node configuration fails to load, the error is logged as fatal and the
			// process exits with status -1.
			NodeConfigManager.init();
		} catch (CustomException e) {
			unhLogger.fatal(e);
			System.exit(-1);
		}

		CalendarDialog.setProvider(new IsvuCalendarProvider());

		// Transactions are reported through the GUI handler, and reconnecting is switched on.
		TransactionManager.getInstance().setTransactionHandler(new GUITransactionHandler());
		TransactionManager.getInstance().setReconnecting(true);
		UpdateComponentManager.setMessageHandler(new GUIMessageHandler());
		UpdateComponentManager.init();

		GUIApplicationContext.initGUI();
		// The frame is created last, after GUI initialisation; the constructor shows it, so no
		// reference needs to be kept.
		new PrintServerGUIMain(APP_NAME);
	}

	/**
	 * Constructor for PrintServerGUIMain
	 */
	public PrintServerGUIMain(String appName) {
		super(
			appName,
			"ISVU - Informacijski sustav visokih učilišta           "
				+ ApplicationContext.getApplicationDisplayName());
		// The window is shown before startInit so that status and progress messages are visible
		// during startup, and GUIErrorWriter receives the frame as the owner for its error output.
		setTerminateNotConnected(true);
		pack();
		setVisible(true);
		GUIErrorWriter.setApplicationFrame(this);
		startInit();
	}

	public void initMain() {
		// The Informix provider and exception interpreter form one toolkit, which becomes
		// DbManager's default and backs the default connection manager; this has to be in place
		// before connect() runs on the event thread.
		DatabaseProvider provider = new StandaloneInformixDatabaseProvider();
		SQLExceptionInterpreter interpreter = new StandaloneInformixExceptionInterpreter();
		DatabaseToolkit toolkit = new DatabaseToolkit(provider,interpreter);
		DbManager.setDefaultToolkit(toolkit);
		setDefaultConnectionManager(new StandaloneInformixConnectionManager(toolkit));
		
		setUseAAILogin(true);
		
		// inicijalizacija i connect na bazu
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				unhLogger.debug ("-----------------ETD: " + EventQueue.isDispatchThread());

				// Five matches the five setStatusAndUpdateProgress calls made before
				// resetProgress.
				setInitSteps(5);

				setStatus("Provjera verzije Java Virtual Machine-a ...");
				// If the JVM is older than 1.8.0, a dialog shows the current and required versions
				// and the process exits with status 0.
				String required = "1.8.0";
				boolean b = ApplicationContext.isSufficientVMVersion(required);
				if (!b) {
					MessageDialog.error(GUIApplicationContext.getDefaultFrame(),
							"Nije moguće raditi s aplikacijom jer na računalu nije\n" +
							"instalirana odgovarajuća verzija Java Virtual Machine-a.\n" +
							"\n" +
							"Postojeća verzija: " + System.getProperty("java.version") + "\n" +
							"Potrebna verzija : " + required + "\n" +
							"\n" +
							"Kontaktirajte svog ISVU koordinatora ili Centar potpore.",
							"Provjera verzije Java Virtual Machine-a");
					System.exit(0);
				}
				unhLogger.debug ("------------------ Gotova provjera VM");
				
				setStatusAndUpdateProgress("Spajanje na bazu i autorizacija....");
				connect();
				unhLogger.debug ("------------------ Gotov connect");
				setStatusAndUpdateProgress("Provjera nove verzije....");
				UpdateComponentManager.updateApplicationComponents();
				addVersionToTitle();
				checkTempDirEmpty();
				unhLogger.debug ("------------------ Gotova provjera verzije");
				setStatusAndUpdateProgress("Temeljna ustanova...");
				// The institution dialog opens only after connect and the update, and the menus
				// stay disabled until every step has finished.
				openTemUstanova();
				unhLogger.debug ("------------------ Tem ustanova");
				setStatusAndUpdateProgress("Provjera svježih novosti...");
				checkNews();
				unhLogger.debug ("------------------ Novosti");
				
				setStatusAndUpdateProgress("");
				resetProgress();
				setEnabledMenus(true);
				displayTemUstanova();
				setInitialFocus();
				unhLogger.debug ("------------------ Gotovo");
			}
		});
	}

	/**
	 * Ponovno postavlja vezu na bazu podataka za globalne objekte
	 */
	public void executeOnReconnect() {
		try {
			// Each global row object is rebound to the current default connection.
			Globals.temUstanova.setConnection(DbManager.getDefaultConnection());
			Globals.drzava.setConnection(DbManager.getDefaultConnection());
			Globals.jezik.setConnection(DbManager.getDefaultConnection());
			Globals.rtOrgJed.setConnection(DbManager.getDefaultConnection());
			// If the database user differs from the login name stored in rtOrgJed, the procedure
			// is called with that quoted login name to restore authorization and role on the new
			// session; any SQLException shows the interpreted message and exits with status -1.
			if (!IsvuFunctions.getUser().equals(Globals.rtOrgJed.login_name.getString())) {
				DbStatement.executeUpdateAndRelease(
					"EXECUTE PROCEDURE setAuthorizationAndRole(" + Globals.rtOrgJed.login_name.getQuotedFormatted() + ")");
			}
		} catch (SQLException e) {
			MessageDialog.error(this, DbManager.interpret(e) , "Greška");
			System.exit(-1);
		}
	}

}
