package isvu.app.standalone.console.printserver;

import hr.fer.zpm.app.standalone.AppPropertyManager;
import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.common.PropertyManager;
import hr.fer.zpm.db.util.DbManager;

import isvu.util.MultiLangXMLException;
import isvu.util.potvrda.StudomatPotvrda;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PDFPrinterController extends PrinterController {
	
	private static Logger logger = Logger.getLogger(PDFPrinterController.class);

	public static final String PDF_CONFIG_FILENAME = "pdf_print.config";	//lokalna config datoteka
	public static final String ACROBAT_PATH = "acrobat.path";	//kljuc za Acrobat Reader u config datoteci
	
	private static final String PRINTER = "printer";
	private static final String NAME = "name";
	private static final String DRIVER = "driver";
	private static final String PORT = "port";
	private static final String DOT = ".";
	
	private static final String TEST_PDF = "test.pdf";	//PDF za testni ispis - mora se nalaziti u root-u aplikacije
	
	private Properties confProps;	//lokalne properties iz config datoteke
	private Map driverMap;	//mapa naziv printera -> putanja do drivera
	private Map portMap;	//mapa naziv printera -> vrata
	private String acrobatPath;	//putanja do Adobe Acrobat Reader-a
	
	/**
	 * Kreira novi printerController.
	 * 
	 * @param printServer referenca na PrintServer
	 * @throws CustomException
	 */
	public PDFPrinterController(PrintServer printServer) throws CustomException {
		super(printServer);
		
		logger.info("Loading PDF printing configuration properties...");
		confProps = new Properties();
		try {
			// A missing or unreadable pdf_print.config is rethrown as CustomException, so the
			// controller is never created.
			AppPropertyManager.loadProperties(AppPropertyManager.getApplicationPath(PDF_CONFIG_FILENAME), confProps, false);
		} catch (FileNotFoundException e) {
			throw new CustomException(e.getMessage());
		} catch (IOException e) {
			throw new CustomException(e.getMessage());
		}
		
		//ucita i provjeri putanju na adobe acrobat reader
		acrobatPath = PropertyManager.getProperty(confProps, ACROBAT_PATH);
		// An empty acrobat.path, or a path that does not exist, stops construction, because no
		// print command could be built without it.
		if(acrobatPath.equals(""))
			throw new CustomException("Nije definiran put za Adobe Acrobat Reader!");
		File f = new File(acrobatPath);
		if(!f.exists())
			throw new CustomException("Put do Adobe Acrobat Reader-a nije dobro opisan u konfiguracijskoj datoteci!");
		
		driverMap = new HashMap();
		portMap = new HashMap();
		
		logger.info("Defined PDF printers:");
		
		// Printers are read as printer.0.*, printer.1.* and so on. Scanning stops at the first
		// index whose name key is empty, so a gap in the numbering hides every printer after it.
		boolean hasMore = true;
		int i = 0;
		while(hasMore) {
			String nameKey = createKey(i, NAME);
			String nameValue = PropertyManager.getProperty(confProps, nameKey);
			if(!nameValue.equals("")) {
				String driverKey = createKey(i, DRIVER);
				String driverValue = PropertyManager.getProperty(confProps, driverKey);
				String portKey = createKey(i, PORT);
				String portValue = PropertyManager.getProperty(confProps, portKey);
				// An entry that has a name but no driver or port is skipped without a message, and
				// scanning goes on with the next index.
				if(!(nameValue.equals("") || driverValue.equals("") || portValue.equals(""))) {
					//komplet opisan printer
					logger.info("  " + nameValue + " (port=" + portValue + ", driver=" + driverValue + ")");
					// printerList is the list that printDocument and printTest check names
					// against. Printers are added in index order.
					printerList.add(nameValue);
					driverMap.put(nameValue, driverValue);
					portMap.put(nameValue, portValue);
				}
			}
			else {
				hasMore = false;
			}
			i++;
		}
		
		// An empty list only logs a warning. The controller still starts, and every print or test
		// request is then rejected as an unknown printer.
		if(printerList.isEmpty()) {
			logger.warn("Niti jedan printer nije opisan u konfiguracijskoj datoteci!");
		}
	}
	
	/**
	 * Pomocna metoda za stvaranje kljuca u konfigiguracijskom dokumentu iz broja i podkljuca.
	 * Npr. za i=5 i subkey 'name', kljuc je 'printer.5.name'.
	 * 
	 * @param i broj
	 * @param subkey podkljuc
	 * @return string
	 */
	protected String createKey(int i, String subkey) {
		return PRINTER + DOT + i + DOT + subkey;
	}

	/**
	 * Vraca path na driver za printer odredjen sa serviceName.
	 * 
	 * @param serviceName naziv printera
	 * @return driver
	 */
	protected String getDriverName(String serviceName) {
		// Returns null for a name that is not configured. Every caller here either checks
		// printerList first or takes its names from it.
		return (String)driverMap.get(serviceName);
	}
	
	/**
	 * Vraca port na kojem se nalazi printer sa serviceName.
	 * 
	 * @param serviceName naziv printera
	 * @return port
	 */
	protected String getPort(String serviceName) {
		return (String)portMap.get(serviceName);
	}

	/**
	 * @see isvu.app.standalone.console.printserver.PrinterController#getDisplayPrinterList()
	 */
	public List getDisplayPrinterList() {
		List displayList = new ArrayList();
		for(int i = 0; i < printerList.size(); i++) {
			String name = printerList.get(i).toString();
			String opis = "port=" + getPort(name) + ", driver=" + getDriverName(name);
			displayList.add(new PrinterDesc(name, opis));
		}
		return displayList;
	}
	
	/**
	 * @see isvu.app.standalone.console.printserver.PrinterController#printDocument(StudomatPotvrda, String)
	 */
	public void printDocument(StudomatPotvrda potvrda, String localPrinter) throws CustomException {
		if(!printerList.contains(localPrinter))
			throw new CustomException("Printer '" + localPrinter + " doesn't exist!");
		
		// The temporary file name is built from the hash code of the certificate; for example, a
		// hash code of 12345 gives "p12345.pdf" in the temp path.
		String filename = PropertyManager.getTempPath("p" + potvrda.hashCode() + ".pdf");	//kreira novu temp. datoteku
		try {
			potvrda.createPDF(filename);
			printPDFThruSystemCall(filename, localPrinter);
		} catch(CustomException e) {
			// Only the message of the chained exception is passed on, not the wrapper's own
			// message.
			throw new CustomException(e.getNextException().getMessage());
		} catch(SQLException e) {
			throw new CustomException(DbManager.interpret(e));
		} catch (MultiLangXMLException e) {
			throw new CustomException(e.getMessage());
		} catch (IOException e) {
			throw new CustomException(e.getMessage());
		} catch(Exception e) {
			throw new CustomException(e.getMessage());
		}
	}
	
	/**
	 * @see isvu.app.standalone.console.printserver.PrinterController#supportsTestPrinting()
	 */
	public boolean supportsTestPrinting() {
		return true;
	}
	
	/**
	 * @see isvu.app.standalone.console.printserver.PrinterController#printTest(String)
	 */
	public void printTest(String localPrinter) throws CustomException {
		if(!printerList.contains(localPrinter))
			throw new CustomException("Printer '" + localPrinter + " doesn't exist!");
		try {
			// test.pdf is resolved against the application path, not the working directory.
			printPDFThruSystemCall(AppPropertyManager.getApplicationPath(TEST_PDF), localPrinter);
		} catch(IOException e) {
			throw new CustomException(e.getMessage());
		}
	}
	
	/**
	 * Pomocna metoda koja napravi poziv na operacijski sustav za printanje PDF datoteke.
	 * 
	 * @param filename filename od PDF-a
	 * @param localPrinter naziv printera
	 * @throws IOException
	 */
	public void printPDFThruSystemCall(String filename, String localPrinter) throws IOException {
		//format poziva: "<acrobatPath>" /t "<file>" "<printer>" "<driver>" "<port>" 
		String cmd = "\"" + acrobatPath + "\"" + " /t " + "\"" + filename + "\"" + " " + "\"" + localPrinter + "\"" + " " + "\"" + getDriverName(localPrinter) + "\"" + " " + "\"" + getPort(localPrinter) + "\"" + " "; 
		logger.debug("printPDFThruSystemCall cmd=" + cmd);
		// exec only starts the external process and does not wait for it to finish. The temporary
		// PDF is not deleted here, so it must stay on disk for the reader. The arguments are passed
		// one by one, so values containing spaces stay in one piece on every system.
		Runtime.getRuntime().exec(new String[] {acrobatPath, "/t", filename, localPrinter, getDriverName(localPrinter), getPort(localPrinter)});
	}

}
