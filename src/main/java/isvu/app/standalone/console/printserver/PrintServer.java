package isvu.app.standalone.console.printserver;

import hr.fer.zpm.app.standalone.AppPropertyManager;
import hr.fer.zpm.app.standalone.ApplicationContext;
import hr.fer.zpm.app.standalone.LoggingContext;
import hr.fer.zpm.app.standalone.db.NodeConfigManager;
import hr.fer.zpm.app.standalone.ssl.client.ClientTunnelManager;
import hr.fer.zpm.app.standalone.update.UpdateComponentManager;
import hr.fer.zpm.app.standalone.update.console.ConsoleMessageHandler;
import hr.fer.zpm.app.standalone.util.ClientCounter;
import hr.fer.zpm.common.ArrayMap;
import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.common.PropertyManager;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.DbPreparedStatement;
import hr.fer.zpm.db.wrapper.SmallintField;
import hr.fer.zpm.db.wrapper.WrapperField;
import hr.fer.zpm.xml.fop.FOPServices;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * PrintServer je aplikacija koja osluskuje zahtjeve prema utvrdjenom portu.
 * Najcesce je rijec o zahtjevima za ispis potvrda.
 * Moze se definirati vise vrsta printera.
 * Mogu se dohvatiti informacije o tome koji printeri postoje na samom PrintServeru.
 */
public class PrintServer {

	/**
	 * Ime aplikacije.
	 */
	public static final String APP_NAME = "printserver";
	
	public static final String CONFIG_FILENAME = "printserver.config";
	public static final String AUTH_FILENAME = "auth.properties";	//username i password
	public static final String NODE_NAME = "node.name";	//key u printserver.config dokumentu za ime node-a
	
	public static final String LOCAL_PORT = "local.port";	//kljuc za lokalni port za osluskivanje print zahtjeva
	public static final int DEFAULT_LOCAL_PORT = 2020;	//lokalni port za osluskivanje
	public static final String CONTROL_PORT = "control.port";	//kljuc za TCP port za kontrolu
	public static final int DEFAULT_CONTROL_PORT = 20202;	//lokalni port za kontrolu
	public static final String PRINTING_METHOD = "printing.method";	//metoda printanja
	public static final String AWT_PRINTING_METHOD = "AWT";
	public static final String PDF_PRINTING_METHOD = "PDF";
	public static final String ID_PRINT_SERVER = "id";	//ID printserver u konfig. datoteci
	
	private ConnectionController cc = null;	//kontroler veze s bazom
	private PrinterController pc = null;	//kontroler printera
	private PotvrdaManager pm = null;	//manager za kreiranje potvrda
	private UpdateComponentController ucm = null;	//kontroler za updateanje komponenti
	
	private Timer timer = null;	//dretvu vremenskog planera za taskove koji se izvrsavaju periodicki
	
	private Properties confProps;	//nacitani lokalni properties
	private String configFilename;	//putanja do lokalne config. datoteke
	private Properties authProps;	//autentifikacijski properties za DB
	
	private ClientCounter counter;	//brojac klijenata
	
	//vrsta printanja
	private String printingMethod;
	
	private static Logger logger = Logger.getLogger(PrintServer.class);
	private static Logger unhLogger = Logger.getLogger("UNHANDEXC_LOGGER");
	
	/**
	 * Default konstruktor.
	 */
	public PrintServer() {
		this(true);
	}

	/**
	 * Konstruktor koji moze pokrenuti samo check printera.
	 * 
	 * @param listeningMode ako je true, printServer osluskuje
	 */
	public PrintServer(boolean listeningMode) {
		this(AppPropertyManager.getApplicationPath(CONFIG_FILENAME), listeningMode);
	}

	/**
	 * Konstruktor printera s definiranom putanjom do lokalne config. datoteke.
	 * 
	 * @param configFilename putanja do datoteke
	 * @param listeningMode ako je true, printServer osluskuje
	 */
	public PrintServer(String configFilename, boolean listeningMode) {
		// Logging is initialised first so that a failed config load can be logged.
		LoggingContext.init();
		loadProperties(configFilename);	//ucita lokalni config. datoteku (printserver.config)
		if(listeningMode) {
			startPrintServer();
		}
		else {
			checkPrinters();
		}
	}

	/**
	 * Ucitava lokalni config (properties) datoteku.
	 */
	private void loadProperties(String configFilename) {
		logger.info("Loading configuration properties...");
		
		this.configFilename = configFilename;
		confProps = new Properties();
		try {
			AppPropertyManager.loadProperties(configFilename, confProps, false);
		} catch (FileNotFoundException e) {	//nepostojeca datoteka
			unhLogger.fatal("Loading configuration properties failed; e=" + e);
			// Without printserver.config nothing can start, so the process exits with status -1.
			System.exit(-1);
		} catch (IOException e) {
			unhLogger.fatal("Loading configuration properties failed; e=" + e);
			System.exit(-1);
		}
	}
	
	private void startPrintServer() {
		logger.info("Starting PrintServer...");
		
		ApplicationContext.setApplicationName(APP_NAME);
		
		// new Timer() starts a non-daemon thread, which keeps the JVM running alongside the
		// listening threads.
		timer = new Timer();	//vremenski planer za taskove koji se izvrsavaju periodicki
		
		//napravi novi brojac klijenata
		counter = new ClientCounter();
		
		logger.info("PrintServer: starting server as user '" + System.getProperty("user.name") + "'");
		
		// The hook only logs. It also runs on every System.exit call below.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				logger.info("PrintServer: shutting down server");
			}
		});
		
		AppPropertyManager.createUserConfigDir();
		
		//ucita konfiguraciju cvorova
		logger.info("Loading node configuration...");
		try {
			NodeConfigManager.init();
		} catch(CustomException e) {
			String mess = e.getMessage() + ": " + e.getNextException();
			unhLogger.fatal("Loading node configuration failed; cause=" + mess);
			System.exit(-1);
		}
		
		//ucita autentifikacijske properties
		logger.info("Loading authentification properties...");
		authProps = new Properties();
		try {
			AppPropertyManager.loadProperties(AppPropertyManager.getApplicationPath(AUTH_FILENAME), authProps, true);
		} catch(Exception e) {
			unhLogger.fatal("Loading authentification properties failed; cause=" + e.getMessage());
			System.exit(-1);
		}
		
		//odredi PrintServer konfiguraciju
		logger.info("Initializing SSL tunnel...");
		String nodeName = PropertyManager.getProperty(getConfProperties(), NODE_NAME);
		NodeConfigManager.DistributionNode node = null;
		// With no node.name set, the node is chosen only when exactly one is configured. With zero
		// or several nodes, node stays null and startup exits.
		if(nodeName.equals("")) {
			if(NodeConfigManager.getNodes().size() == 1) {
				node = (NodeConfigManager.DistributionNode)NodeConfigManager.getNodes().get(0);
				nodeName = node.getName();
			}
		}
		else {
			node = (NodeConfigManager.DistributionNode)NodeConfigManager.getNodes().get(nodeName);
		}
		if(node == null) {
			logger.fatal("Default node not defined");
			System.exit(-1);
		}
		
		NodeConfigManager.Database databaseDef = node.getDatabase();
		// The database settings become defaults. The values set below override them without
		// changing the node's own Properties.
		Properties connProps = new Properties(databaseDef.getProps());
		connProps.setProperty("username", PropertyManager.getProperty(authProps, "username"));
		connProps.setProperty("password", PropertyManager.getProperty(authProps, "password"));
		
		//kreira tunel...
		try {
			ClientTunnelManager.init();

			ArrayMap tunnels = node.getTunnels();
			NodeConfigManager.Tunnel tunnel = (NodeConfigManager.Tunnel)tunnels.get("db");
			if(tunnel == null) {
				logger.fatal("Tunnel db not found");
				System.exit(-1);
			}
			
			ClientTunnelManager.createTunnel(node.getName(), tunnel);
			
			try {
				// The connection goes through the local end of the tunnel, so the host is this
				// machine. If the local address cannot be resolved, this is only logged and host
				// keeps the database default.
				connProps.setProperty("host", InetAddress.getLocalHost().getHostAddress());
			} catch (UnknownHostException e) {
				unhLogger.fatal(e);
			}
			// The tunnel's local port replaces the database port.
			connProps.setProperty("port", ClientTunnelManager.getLocalPort(nodeName, tunnel.getTunnelName()));
		} catch (CustomException e) {
			unhLogger.fatal("Tunnel init failed; e=" + e.getMessage());
			System.exit(-1);
		}
		
		//kontroler connectiona s bazom
		try {
			// cc must exist before updateIDPrintServerInConfigFile and the listening threads run,
			// because they all fetch connections through it.
			cc = new ConnectionController(this, connProps);
		} catch (CustomException e) {
			unhLogger.fatal("ConnectionController init failed; e=" + e.getMessage());
			System.exit(-1);
		}
		
		logger.info("Initializing UpdateComponentManager...");
		UpdateComponentManager.setMessageHandler(new ConsoleMessageHandler(logger));
		//inicijalizira UpdateComponentManager
		UpdateComponentManager.init();		
		//kreira kontroler za update komponenti
		ucm = new UpdateComponentController(this);
		//update komponenti
		logger.info("Updating components during startup...");
		ucm.updateComponents();
		//dodavanje u scheduler
		logger.info("Scheduling updating components...");
		ucm.schedule();

		//inicijalizacija FOP fontova
		logger.info("Initializing FOP fonts...");
		// Fonts are set up before the listening threads start taking print requests.
		FOPServices.init(AppPropertyManager.getApplicationPath("fopUserconfig.xml"));

		//idPrintServera mora postojati u konfig. datoteci i u bazi!
		String idPrintServer = PropertyManager.getProperty(getConfProperties(), ID_PRINT_SERVER);
		// When the id is missing, it is looked up in the database by this host's IP and written
		// into the config. If that fails, the process exits.
		if(idPrintServer == null || idPrintServer.equals("")) {
			logger.info("ID print server not defined in config. file");
			boolean success = updateIDPrintServerInConfigFile();
			if(!success) {
				logger.fatal("Nije uspijelo a\u017euriranje ID-a print servera u konfig. datoteci.");
				System.exit(-1);
			}
		}
		
		//kontroler ispisa
		printingMethod = PropertyManager.getProperty(getConfProperties(), PRINTING_METHOD);
		if(printingMethod.equals("")) {
			// Names are compared case-sensitively: an empty value means PDF, and any value other
			// than "AWT" or "PDF" ends the process.
			printingMethod = PDF_PRINTING_METHOD;	//PDF ispis je default
		}
		try {
			if(printingMethod.equals(AWT_PRINTING_METHOD)) {
				logger.info("Printing mode: " + AWT_PRINTING_METHOD);
				pc = new AWTPrinterController(this);
			}
			else if(printingMethod.equals(PDF_PRINTING_METHOD)) {
				logger.info("Printing mode: " + PDF_PRINTING_METHOD);
				pc = new PDFPrinterController(this);
				logger.info("Scheduling document deletion...");
				// Deletion of old documents is scheduled only in PDF mode. The new object is not
				// kept.
				new DocumentDeletionController(this);	//brisanje zastarjelih dokumenata
			}
			else {
				logger.fatal("Unknown printing method '" + printingMethod + "'");
				System.exit(-1);
			}
		} catch (CustomException e) {
			unhLogger.fatal("PrintController init failed; cause=" + e.getMessage());
			System.exit(-1);
		}
		
		//kreira instancu PotvrdaManager-a
		pm = new PotvrdaManager();
		
		//dretva za osluskivanje upravljackih naredbi
		logger.info("Starting control listening thread...");
		// This is started after the id is settled, because the main thread reads the id from
		// confProps to find its port.
		new ControlListeningThread().start();
		
		//dretva za osluskivanje glavnih naredbi (printanje)
		logger.info("Starting main listening thread...");
		new MainListeningThread().start();
	}
	
	/**
	 * Updateira ID print servera u konfig. datoteci.
	 *
	 * @return TRUE ako je azuriranje uspjesno zavrseno
	 */
	private boolean updateIDPrintServerInConfigFile() {
		boolean success = false;
		//dohvati ID print servera iz baze podataka i zapisi u config. datoteku
		logger.info("Trying to fetch ID print server from database...");
		DbPreparedStatement prepStmt = null;
		//IP adresa print servera
		String ipAdresaPrintServer = null;
		//ID print servera
		String idPrintServer = null;
		//dohvati IP adresu ovog print servera
		try {
			ipAdresaPrintServer = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			// An unresolvable local address returns false, which makes startup exit.
			return success;
		}
		try {
			//dohvati i provjeri je li veza otvorena
			getConnectionController().fetchConnection();
			//dohvati ID print servera iz baze podataka
			prepStmt = new DbPreparedStatement();
			prepStmt.prepareStatement("SELECT IDprintserver FROM printServer WHERE IPAdresaPrintServer = ?");
			prepStmt.setValueFromWrapperField(1, CharField.createCharField(ipAdresaPrintServer));
			CharField idPrintServerF = new CharField();
			if(prepStmt.executeSelectInto(new WrapperField[] { idPrintServerF }))  {
				idPrintServer = idPrintServerF.getString();
				logger.info("ID PrintServera in database: " + idPrintServer);
				logger.info("IP Adresa in database: " + ipAdresaPrintServer);
				// A matching row with an empty id still counts as a failure.
				if(idPrintServer != null && !idPrintServer.equals("")) {
					success = true;
				}
			}
			else {
				logger.fatal("PrintServer s IP-jem '" + ipAdresaPrintServer + "' ne postoji u bazi!");
			}
		} catch(SQLException e) {
			logger.fatal("Fetching ID from database failed; e=" + e);
		} catch(CustomException e) {
			logger.fatal("Fetching ID from database failed; e=" + e);
		} finally {
			// The statement is closed and the connection released on every path. Errors from close
			// are ignored.
			try {
				if(prepStmt != null)
					prepStmt.close();
			}
			catch(SQLException ex) {
			}
			//oslobodi vezu
			getConnectionController().releaseConnection();
		}

		//ako je sve dobro proslo, updateiraj konfig. datoteku
		if(success) {
			try {
				// confProps is updated in memory as well, so MainListeningThread sees the new id
				// without reloading the file.
				confProps.put(ID_PRINT_SERVER, idPrintServer);
				AppPropertyManager.saveProperties(configFilename, confProps, false);
			} catch (IOException e) {
				logger.fatal("Writing conf. file failed; e=" + e);
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Dretva za osluskivanje upravljackih naredbi.
	 */
	private class ControlListeningThread extends Thread {

		/**
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			ServerSocket serverSocket = null;
			try {
				int controlPort = DEFAULT_CONTROL_PORT;
				String val = PropertyManager.getProperty(getConfProperties(), CONTROL_PORT);
				if(!val.equals("")) {
					try {
						// A non-numeric control.port is ignored, and the default port stays.
						controlPort = Integer.valueOf(val).intValue();
					} catch(NumberFormatException ex) {
					}
				}
				serverSocket = new ServerSocket(controlPort);
				logger.info("Control thread listening to port " + controlPort);
				for (;;) {
					// Each connection gets its own thread. If accept throws, the loop ends and the
					// socket is closed, but the process keeps running.
					ControlServiceThread t = new ControlServiceThread(PrintServer.this, serverSocket.accept());
					t.start();
				}
			} catch(SocketException e) {
				logger.fatal("Control thread init failed; e=" + e);
			} catch(IOException e) {
				logger.fatal("Control thread init failed; e=" + e);
			} catch (Exception e) {
				logger.fatal("Control thread init failed; e=" + e);
			} finally {
				try {
					if(serverSocket != null)
						serverSocket.close();
				}
				catch(IOException e) {
				}
			}
		}
	}
	
	/**
	 * Dretva za osluskivanje naredbi sa servera.
	 */
	private class MainListeningThread extends Thread {

		/**
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			int localPort = DEFAULT_LOCAL_PORT;
			//idPrintServera mora postojati u konfig. datoteci i u bazi!
			String idPrintServer = PropertyManager.getProperty(getConfProperties(), ID_PRINT_SERVER);
			DbPreparedStatement prepStmt = null;
			try {
				//dohvati i provjeri je li veza otvorena
				getConnectionController().fetchConnection();
				//dohvati vrijednost porta iz baze podataka
				prepStmt = new DbPreparedStatement();
				prepStmt.prepareStatement("SELECT port FROM printServer WHERE IDPrintServer = ?");
				prepStmt.setValueFromWrapperField(1, CharField.createCharField(idPrintServer));
				SmallintField portF = new SmallintField();
				if(prepStmt.executeSelectInto(new WrapperField[] { portF }))  {
					// The listening port comes from the database row for this id, not from the
					// config file. A missing row ends the process.
					localPort = portF.getIntValue();
					logger.debug("Port defined in database: " + localPort);
				}
				else {
					logger.fatal("PrintServer s ID-jem '" + idPrintServer + "' ne postoji u bazi!");
					System.exit(-1);
				}
			} catch(SQLException e) {
				logger.fatal("Fetching port from database failed; e=" + e);
				System.exit(-1);
			} catch(CustomException e) {
				logger.fatal("Fetching port from database failed; e=" + e);
				System.exit(-1);
			} finally {
				try {
					if(prepStmt != null)
						prepStmt.close();
				}
				catch(SQLException ex) {
				}
				//oslobodi vezu
				getConnectionController().releaseConnection();
			}
			
			ServerSocket serverSocket = null;
			try {
				serverSocket = new ServerSocket(localPort);
				logger.info("Main thread listening to port " + localPort);
				for (;;) {
					PrintingServiceThread t = new PrintingServiceThread(PrintServer.this, serverSocket.accept());
					t.start();
				}
			} catch(SocketException e) {
				logger.fatal("Main thread init failed; e=" + e);
			} catch(IOException e) {
				logger.fatal("Main thread init failed; e=" + e);
			} catch (Exception e) {
				logger.fatal("Main thread init failed; e=" + e);
			} finally {
				try {
					if(serverSocket != null)
						serverSocket.close();
				}
				catch(IOException e) {
				}
				// Whenever the main listener stops, for any reason, the whole process exits with
				// status 0, and the control thread stops with it.
				System.exit(0);	//ako dretva umre, kill aplikacije
			}
		}
	}

	//GETTERI
	
	public ClientCounter getClientCounter() {
		return counter;
	}
	
	public Logger getLogger() {
		return logger;
	}

	public ConnectionController getConnectionController() {
		return cc;
	}
	
	public PrinterController getPrinterController() {
		return pc;
	}
	
	public PotvrdaManager getPotvrdaManager() {
		return pm;
	}
	
	public Timer getTimer() {
		return timer;
	}
	
	public String getPrintingMethod() {
		return printingMethod;
	}

	public Properties getConfProperties() {
		return confProps;
	}
	
	public Properties getAuthProperties() {
		return authProps;
	}
	
	/**
	 * Prikazuje prozor za provjeru printera.
	 */
	private void checkPrinters() {
		// Parsed the same way as in ControlListeningThread, so the check window uses the same
		// control port as a running server.
		int controlPort = DEFAULT_CONTROL_PORT;
		String val = PropertyManager.getProperty(getConfProperties(), CONTROL_PORT);
		if(!val.equals("")) {
			try {
				controlPort = Integer.valueOf(val).intValue();
			} catch(NumberFormatException ex) {
			}
		}
		//kreira check frame
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		CheckFrame f = new CheckFrame(controlPort);
		f.pack();
		// This centres the frame on screen; for example, a 1920x1080 screen and a 400x300 frame
		// give the position (760, 390).
		f.setLocation((d.width - f.getSize().width) / 2, (d.height - f.getSize().height) / 2); 
		f.setVisible(true);
	}
	
}
