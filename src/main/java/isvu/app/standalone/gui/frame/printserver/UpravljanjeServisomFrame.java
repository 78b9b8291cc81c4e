/*
 * Shows the state of a Windows print server service and lets the user install, remove, start and
 * stop it by launching batch files from the working directory. Each button first checks the
 * current state through status. status runs reg query to see whether the service is registered, or
 * net start to see whether it runs, and scans the output for a marker string. After every button
 * click, and once in init, refreshStatusLabel repeats both checks and sets the label's text and
 * colour. The checks start external processes and read their output on the calling thread, so each
 * click waits for them.
 */
package isvu.app.standalone.gui.frame.printserver;

import hr.fer.zpm.app.standalone.AppPropertyManager;
import hr.fer.zpm.app.standalone.gui.frame.BasicInternalFrame;
import hr.fer.zpm.app.standalone.gui.util.MessageDialog;
import hr.fer.zpm.common.PropertyManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class UpravljanjeServisomFrame extends BasicInternalFrame {

	/**
	 * Directory holding the batch files: the JVM's working directory when the frame is created.
	 */
	String currentDir = System.getProperty("user.dir");
	/**
	 * Stop flag for the output loop in status; it is static, so all instances share it.
	 */
	static boolean done = false;

	private Properties psProperties;
	
	private String control_port;
	
	/**
	 * Batch files that the four buttons launch from currentDir.
	 */
	private  final String INSTALACIJA_IME = "installService.bat";
 	private  final String DEINSTALACIJA_IME = "removeService.bat";
 	private  final String POKRETANJE_IME = "run.bat";
 	private  final String ZAUSTAVLJANJE_IME = "stop.bat";
 	
  	private final String cmdString = new String("cmd /c start ");
  	/**
  	 * Commands run by status; status compares its argument with these fields to decide which
  	 * marker to search for, so their exact text matters.
  	 */
  	private final String netStartString = "net start";
  	/**
  	 * Lists the registry key of the PrintServer service; output that mentions PrintServer counts
  	 * as installed.
  	 */
  	private final String regQuery = "reg query  HKEY_LOCAL_MACHINE\\system\\ControlSet001\\Services\\PrintServer";

  	private JButton btnInstalirajServis;
  	private JButton btnDeinstalirajServis;
  	private JButton btnPokreniServis;
  	private JButton btnZaustaviServis;
  	private JLabel lblStatus;

  	private final String TXT_STANJE = "Status print server servisa";
  	private final String TXT_INSTALACIJA = "Instaliranje servisa među windows servise";
  	private final String TXT_DEINSTALACIJA = "Uklanjanje servisa iz windows servisa";
  	private final String TXT_POKRETANJE = "<html>Pokretanje servisa <br/>(servis se pokreće kao korisnik administrator)";
  	private final String TXT_ZAUSTAVLJANJE = "Zaustavljanje servisa ";
  	
  	private static Logger logger = Logger.getLogger(UpravljanjeServisomFrame.class);
  	private static Logger unhLogger = Logger.getLogger("UNHANDEXC_LOGGER");
  	
	public UpravljanjeServisomFrame() {
		super();
	}
		
	/**
	 * Loads printserver.config (a failure is only logged), builds the panels, shows the first
	 * status and wires the four buttons.
	 */
	protected void init() {
		logger.info("Loading properties...");
		psProperties = new Properties();
		
		try {
			AppPropertyManager.loadProperties(AppPropertyManager.getApplicationPath("printserver.config"), psProperties,
				false);
			
		} catch (FileNotFoundException e) {
			unhLogger.fatal("Loading properties failed; e=" + e);
			
		} catch (IOException e) {
			unhLogger.fatal("Loading properties failed; e=" + e);
		}
	
		control_port = PropertyManager.getProperty(psProperties, "control.port");
		
		JPanel mainPanel = new JPanel();
		
		JLabel lblStanjeOpis = new JLabel(TXT_STANJE);
		JLabel lblInstalacija = new JLabel(TXT_INSTALACIJA);
		JLabel lblDeinstalacija = new JLabel(TXT_DEINSTALACIJA);
		JLabel lblPokretanje = new JLabel(TXT_POKRETANJE);
		JLabel lblZaustavljanje = new JLabel(TXT_ZAUSTAVLJANJE);
		
		btnInstalirajServis = new JButton("Instaliraj");
		btnDeinstalirajServis = new JButton("Ukloni");
		btnPokreniServis = new JButton("Pokreni");
		btnZaustaviServis = new JButton("Zaustavi");
		lblStatus = new JLabel("Status");
				
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
			
		// Ten rows: even indices hold left-aligned descriptions and odd indices hold the
		// right-aligned status or button, so rows 2k and 2k+1 form one description and its
		// control.
		JPanel[] pnlInner = new JPanel[10];
		for (int i=0; i<10; i++) {
			pnlInner[i] = new JPanel(new FlowLayout( (i%2 == 0) ? FlowLayout.LEFT : FlowLayout.RIGHT, 5, 2));
		}
		
		pnlInner[0].add(lblStanjeOpis);
		pnlInner[1].add(lblStatus);
		pnlInner[2].add(lblInstalacija);
		pnlInner[3].add(btnInstalirajServis);
		pnlInner[4].add(lblDeinstalacija);
		pnlInner[5].add(btnDeinstalirajServis);
		pnlInner[6].add(lblPokretanje);
		pnlInner[7].add(btnPokreniServis);
		pnlInner[8].add(lblZaustavljanje);
		pnlInner[9].add(btnZaustaviServis);
		
		
		// Three bordered groups: status, install/remove and start/stop; the outer empty borders
		// add 10 pixels above the first group and below the last.
		JPanel[] pnlGroup = new JPanel[3];
		
		pnlGroup[0] = new JPanel();
		pnlGroup[1] = new JPanel();
		pnlGroup[2] = new JPanel();	
		
		pnlGroup[0].setLayout(new BoxLayout(pnlGroup[0], BoxLayout.Y_AXIS));
		pnlGroup[1].setLayout(new BoxLayout(pnlGroup[1], BoxLayout.Y_AXIS));
		pnlGroup[2].setLayout(new BoxLayout(pnlGroup[2], BoxLayout.Y_AXIS));
		
		pnlGroup[0].setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5), 
			BorderFactory.createLineBorder(Color.gray, 1)));	 
		pnlGroup[1].setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), 
			BorderFactory.createLineBorder(Color.gray, 1)));
		pnlGroup[2].setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5), 
			BorderFactory.createLineBorder(Color.gray, 1)));	
		
		pnlGroup[0].add(pnlInner[0]);
		pnlGroup[0].add(pnlInner[1]);
		
		pnlGroup[1].add(pnlInner[2]);
		pnlGroup[1].add(pnlInner[3]);
		pnlGroup[1].add(pnlInner[4]);
		pnlGroup[1].add(pnlInner[5]);
		
		pnlGroup[2].add(pnlInner[6]);
		pnlGroup[2].add(pnlInner[7]);
		pnlGroup[2].add(pnlInner[8]);
		pnlGroup[2].add(pnlInner[9]);
		
		mainPanel.add(pnlGroup[0]);
		mainPanel.add(pnlGroup[1]);
		mainPanel.add(pnlGroup[2]);
		
		getContentPane().setLayout(new BorderLayout());
		
		getContentPane().add(mainPanel, "Center");
							
	    this.pack();
	    // Runs both external checks right away, so opening the frame waits for the two commands.
	    refreshStatusLabel();
		
		btnInstalirajServis.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Installs only when the registry check finds no service; otherwise it just
				// informs the user.
				if (jeLiServisInstaliran() == false) {
					logger.info("Instaliram servis...");
					
				    Runtime runtime = Runtime.getRuntime();
				    
				    String path = currentDir + System.getProperty("file.separator") + INSTALACIJA_IME;
				    
				    // With cmd's start, the first quoted argument becomes the window title, so the
				    // batch path after it is what runs; start does not wait for the batch file.
				    String commands[] = {"cmd", "/c", "start", "\"PrintServerGUI\"", path};
				    try {
				    	runtime.exec(commands);
				    	
				    } catch(Exception e1) {
				    	unhLogger.fatal("Instalacija servisa nije uspjela; e=" + e1);
				    }
				} else {
					MessageDialog.information("Servis je već instaliran.");
				}
			    // exec does not wait for the batch file, so this refresh may still show the state
			    // from before it finished.
			    refreshStatusLabel();
			}
		});
		
		btnDeinstalirajServis.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Removes only when the registry check finds the service.
				if (jeLiServisInstaliran() == true) {
					logger.info("Deinstaliram servis...");

				    Runtime runtime = Runtime.getRuntime();
				    
				    String path = currentDir + System.getProperty("file.separator") + DEINSTALACIJA_IME;
				    
				    String commands[] = {"cmd", "/c", "start", "\"PrintServerGUI\"", path};
				    try {
				    	runtime.exec(commands);
				    	
				    } catch(Exception e1) {
				    	unhLogger.fatal("Deinstalacija servisa nije uspjela; e=" + e1);
				    }
				} else {
					MessageDialog.information("Servis je već uklonjen.");
				}
			    refreshStatusLabel();
			}
		});
		
		btnPokreniServis.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Starting needs the service installed and not already running; each check runs
				// its own external command.
				if (jeLiServisInstaliran() == false) {
					MessageDialog.information("Prije pokretanja potrebno je servis instalirati.");
				} else {
					if (jeLiServisPokrenut() == false) {
						logger.info("Pokrećem servis...");

					    Runtime runtime = Runtime.getRuntime();
					    
					    String path = currentDir + System.getProperty("file.separator") + POKRETANJE_IME;
					    
					    String commands[] = {"cmd", "/c", "start", "\"PrintServerGUI\"", path};
					    try {
					    	runtime.exec(commands);
					    	
					    } catch(Exception e1) {
					    	unhLogger.fatal("Pokretanja servisa nije uspjelo; e=" + e1);
					    }
					} else {
						MessageDialog.information("Servis je već pokrenut.");
					}
				}
			    refreshStatusLabel();
			}
		});
		
		btnZaustaviServis.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {	
				
				// Stopping needs the service installed and running; otherwise only a message is
				// shown.
				if (jeLiServisInstaliran() == false) {
					MessageDialog.information("Prije zaustavljanja potrebno je servis instalirati i pokrenuti.");
				} else {				
					if (jeLiServisPokrenut() == true) {
						logger.info("Zaustavljam servis...");
	
					    Runtime runtime = Runtime.getRuntime();
					    
					    String path = currentDir + System.getProperty("file.separator") + ZAUSTAVLJANJE_IME;
					    
					    String commands[] = {"cmd", "/c", "start", "\"PrintServerGUI\"", path};
					    try {
					    	runtime.exec(commands);
					    	
					    } catch(Exception e1) {
					    	unhLogger.fatal("Zaustavljanje servisa nije uspjelo; e=" + e1);
					    }
						
					} else {
						MessageDialog.information("Servis je već zaustavljen.");			
					}
				}
			    refreshStatusLabel();
			}
		});		
		
	}

	/**
	 * Sets the label from both checks: green for installed and running, blue for installed but
	 * stopped, dark red for not installed. A runtime exception during the checks gives a dark red
	 * "cannot determine" text instead.
	 */
	private void refreshStatusLabel() {
		logger.info("REFRESH");
		
		
		Boolean instaliran = null;
		Boolean pokrenut = null;
		
		try {
			// Both check methods return primitive booleans, so after one pass neither value is
			// null and the loop ends.
			while (instaliran == null || pokrenut == null) {
				instaliran = jeLiServisInstaliran();
				pokrenut = jeLiServisPokrenut();
			}	
		} catch (Exception e) {
			lblStatus.setText("Nije moguće odrediti");
			lblStatus.setForeground(Color.red.darker().darker());
			unhLogger.fatal("Osvježavanje statusa servisa nije uspjelo; e=" + e);
			return;
		}
	
		
		if (instaliran) {
			
			if (pokrenut) {
				lblStatus.setText("Instaliran, pokrenut");
				lblStatus.setForeground(Color.green.darker().darker());
			} else {
				lblStatus.setText("Instaliran, nije pokrenut");
				lblStatus.setForeground(Color.blue.darker().darker());
			}
			
		} else {
			lblStatus.setText("Nije instaliran");
			lblStatus.setForeground(Color.red.darker().darker());
		}
		
		lblStatus.repaint();
	}
	
	/**
	 * An IOException from starting reg query is logged and read as not installed.
	 */
	private boolean jeLiServisInstaliran() {
		boolean statusInstaliran = false;
		try {
			statusInstaliran = status(regQuery);
		} catch (IOException e) {
			unhLogger.fatal("Provjera da li je servis instaliran nije uspjela; e=" + e);
		}
		
		return statusInstaliran;			
    }
	
	/**
	 * An IOException from starting net start is logged and read as not running.
	 */
	private boolean jeLiServisPokrenut() {
		boolean statusPokrenut = false;
		try {
			statusPokrenut = status(netStartString);
		} catch (IOException e) {
			unhLogger.fatal("Provjera da li je servis pokrenut nije uspjela; e=" + e);
		}
		
		return statusPokrenut;
	}
	
	/*
	 * vraca true ako izlaz naredbe potvrdi trazeno stanje servisa, inace false
	 */
	private boolean status(String naredba) throws IOException {
		
	    // Waits 100 ms before each check; an interruption is ignored.
	    try {
	        Thread.sleep(100);
	    } catch (Exception e2) {}
	
	    logger.info("Provjera statusa...");
	    
	    // Cleared at the start of each call because a match in an earlier call leaves the shared
	    // flag true.
	    done = false;
	    boolean statusServisa = false;
		// exec with a single string splits it at whitespace, so the double space in regQuery
		// produces no empty argument.
		Process p = Runtime.getRuntime().exec(naredba);
		
		// The waiter only waits for the process to end and logs it; the result comes from reading
		// the output below.
		Thread waiter = new Thread() {
			@Override
			public void run() {
				try {
					p.waitFor();
				}
				catch (InterruptedException ex) {
					unhLogger.fatal("Thread interrupted; ex=" + ex);
					return;
				}
				logger.info("Program terminated!...");
			}
		};
		
		waiter.start();
		
		BufferedReader is = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		
		// Reads stdout line by line until a marker is found or the stream ends. The marker depends
		// on whether naredba is regQuery or netStartString, and any other command returns false.
		// For example, a net start line containing "ISVU PrintServer" ends the loop with true.
		while (!done && ( (line = is.readLine()) != null )) {
			if (naredba.equals(regQuery) && line.contains("PrintServer")) {
				statusServisa = true;
				done = true;
			}
			if (naredba.equals(netStartString) && line.contains("ISVU PrintServer")) {
				statusServisa = true;
				done = true;
			}		
		}
		// The loop can stop at the first match while the command is still writing, so the process
		// is destroyed here before its streams are closed.
		p.destroy();
		is.close();
		p.getOutputStream().close();
		p.getErrorStream().close();
		return statusServisa;
	}
	
}
