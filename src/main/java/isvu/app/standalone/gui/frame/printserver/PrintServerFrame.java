/*
 * Manages print servers and the printers assigned to each, with a master form of servers above a
 * detail list of printers linked by the server's IP address. init loads printserver.config and
 * pdf_print.config before building the forms. A failed load is only logged and leaves the
 * properties empty. Two custom actions sit beside the forms. One lists the printers installed on
 * the local machine and copies the chosen name into the detail form. The other sends a test PDF to
 * the printer configured in pdf_print.config through Acrobat.
 */
package isvu.app.standalone.gui.frame.printserver;

import hr.fer.zpm.app.standalone.AppPropertyManager;
import hr.fer.zpm.app.standalone.gui.GUIApplicationContext;
import hr.fer.zpm.app.standalone.gui.control.ControlButton;
import hr.fer.zpm.app.standalone.gui.dialog.ListDialog;
import hr.fer.zpm.app.standalone.gui.frame.ClassicFormFrame;
import hr.fer.zpm.app.standalone.gui.frame.SplitFrameContainer;
import hr.fer.zpm.app.standalone.gui.util.MessageDialog;
import hr.fer.zpm.common.PropertyManager;

import isvu.app.standalone.gui.form.printserver.PrintServerForm;
import isvu.app.standalone.gui.form.printserver.PrinterListaForm;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Sadrzi Print servere i Pridruzene printere prema IP adresi.
 */
public class PrintServerFrame extends ClassicFormFrame {

	/**
	 * Name, title and class with which init registers the print server list; the class is given as
	 * a full path in text, so moving or renaming PrintServerListaFrame requires changing this
	 * string.
	 */
	public static final String PRINTSERVER_LISTA_NAME = "printServer_lista";
	public static final String PRINTSERVER_LISTA_TITLE = "Print server";
	public static final String PRINTSERVER_LISTA_CLASS = "isvu.app.standalone.gui.frame.printserver.PrintServerListaFrame";
	
	// pdf_print.config
	public static final String ACROBAT_PATH = "acrobat.path";
	/**
	 * Keys of the first printer entry in pdf_print.config; ispisiTestnuPotvrdu prints only when
	 * all three and ACROBAT_PATH are non-empty.
	 */
	public static final String PRINTER_NAME = "printer.0.name";
	public static final String PRINTER_DRIVER = "printer.0.driver";
	public static final String PRINTER_PORT = "printer.0.port";
	
	/**
	 * Button labels double as action names: executeCustomAction and isActionPermittedByFrame
	 * compare the action string with these constants, so changing a label changes which action it
	 * triggers.
	 */
	private static final String PRINTERI_BUTTON = "Printeri";
	
	public static final String TEST = "Ispis testne potvrde";

	/**
	 * Static and recreated on each Printeri action; the static getListaPrinter works on these, so
	 * they must be assigned before it is called.
	 */
	private static ListDialog printeriDialog;
	private static Vector<String> nazivPrintera;
	
	// Trenutni direktorij (apsolutna lokacija)
	private String currentDir = System.getProperty("user.dir");
	
	/**
	 * psProperties supplies the "id" that isActionPermittedByFrame compares with the shown server;
	 * pdfProperties supplies the Acrobat and printer settings for the test print.
	 */
	private Properties psProperties;
	private Properties pdfProperties;
	
	protected PrintServerForm printServerForm;
	protected PrinterListaForm printerListaForm;
	
	
	private static Logger logger = Logger.getLogger(UpravljanjeServisomFrame.class);
	private static Logger unhLogger = Logger.getLogger("UNHANDEXC_LOGGER");
	
	
	protected void init() {
		
		psProperties = new Properties();
		pdfProperties = new Properties();
		
		try {
			// A missing or unreadable file is only logged, and init goes on with empty properties.
			AppPropertyManager.loadProperties(AppPropertyManager.getApplicationPath("printserver.config"), psProperties, false);
			AppPropertyManager.loadProperties(AppPropertyManager.getApplicationPath("pdf_print.config"), 
				pdfProperties, false);
			
		} catch (FileNotFoundException e) {
			unhLogger.fatal("Loading properties failed; e=" + e);
			
		} catch (IOException e) {
			unhLogger.fatal("Loading properties failed; e=" + e);
		}
		
		// The anonymous subclass refuses the "Unesi (F8)" action in the master form and defers
		// every other action to PrintServerForm.
		printServerForm = new PrintServerForm(this) {
			@Override
			protected boolean isActionPermittedMD(String action) {
				if (action.equals("Unesi (F8)")) {
					return false;
				}
				return super.isActionPermittedMD(action);
			}
		};

		printerListaForm = new PrinterListaForm(this, "Pridruženi printeri");
		
		addForm(printServerForm);
		addForm(printerListaForm);
		
		// Lets a query in the master form also query the detail list, joined through its
		// printServer field.
		printerListaForm.setMultiFormQueryEnabled(true);
		printServerForm.addMultiformQbeConnection(printerListaForm, "printServer");
		
		Object bf1[] = { "F.IPAdresaPrintServer" };
		Object bf2[] = { "F.IPAdresaPrintServer" };
		
		// Master-detail binding: the detail form shows rows whose IP address field matches that of
		// the selected print server.
		bindMDForms(printServerForm, printerListaForm, bf1, bf2);

		// Master form on top, assigned printers below.
		SplitFrameContainer spl = new SplitFrameContainer();
		spl.addTopFrameComponent(printServerForm);
		spl.addBottomFrameComponent(printerListaForm);
		
		addFrameComponent(spl);
		
		Object bfFkPrinter[] = { "F.nazivPrinter" };
		Object bfPkPrinter[] = { "F.nazivPrinter" };
		bindList(PRINTSERVER_LISTA_NAME, PRINTSERVER_LISTA_TITLE, PRINTSERVER_LISTA_CLASS);
	}
	
	public void  addCustomToolbarButtons() {
		// GUI version 1 gets toolbar buttons; any other version gets the same two actions in a
		// side-bar task pane.
		if (GUIApplicationContext.getGuiVersion() == 1) {
			addCustomToolbarButton(new ControlButton(PRINTERI_BUTTON));
			addToolbarGap();
			addCustomToolbarButton(new ControlButton(TEST));
		}
		else {
			JComponent[] sideComp = { 
					createLinkButtonForSideBar(PRINTERI_BUTTON),
					createSideBarGap(),
					createLinkButtonForSideBar(TEST) };
			addCustomSideBarTaskPane("Dodatni postupci", 
				sideComp);
		}
	}
	public void executeCustomAction(String action) {
		if (action.equals(PRINTERI_BUTTON)) {
			// A fresh list and dialog on each call, so newly installed printers appear and earlier
			// entries are not repeated.
			nazivPrintera = new Vector<String>(10);
			printeriDialog = new ListDialog("Popis printera");
			printeriDialog.setSingleSelection(true);
			printeriDialog.setModal(true);
			printeriDialog.setMessage("Lista instaliranih printera na vašem računalu:");
			// Returns only after the modal dialog closes, so the selection read next is final;
			// null means nothing was chosen and the form stays unchanged.
			getListaPrinter();
			String strNazivPrinter = printeriDialog.getSelectedValueAsString();
			if (strNazivPrinter != null) {
				printerListaForm.setValue(printerListaForm.getFormField("F.nazivPrinter"), strNazivPrinter);
			}
		}
		
		if (action.equals(TEST)) {
			ispisiTestnuPotvrdu("test.pdf");
		}
	}
	
	private static void getListaPrinter() {
		// With null flavor and attributes, every print service the Java runtime finds is returned;
		// only their names are listed.
		PrintService[] ps = PrintServiceLookup.lookupPrintServices (null, null);
		for (int i = 0; i < ps.length; i++) {
			nazivPrintera.addElement((ps[i]).getName());
		}
		printeriDialog.loadList(nazivPrintera);
		printeriDialog.pack();
		printeriDialog.setLocation(GUIApplicationContext.getCenteredOnScreen(printeriDialog));
		printeriDialog.setVisible(true);
	}
	
	/**
	 * Prints filename from the working directory through Acrobat on the configured printer. For
	 * example, with acrobat.path and all three printer.0 keys set, one process starts with those
	 * four values and the file path; if any is empty, only a message is shown.
	 */
	public void ispisiTestnuPotvrdu(String filename) {

		String acrobatPath = PropertyManager.getProperty(pdfProperties, PrintServerFrame.ACROBAT_PATH);
		String printerName = PropertyManager.getProperty(pdfProperties, PrintServerFrame.PRINTER_NAME);
		String printerDriver = PropertyManager.getProperty(pdfProperties, PrintServerFrame.PRINTER_DRIVER);
		String printerPort = PropertyManager.getProperty(pdfProperties, PrintServerFrame.PRINTER_PORT);
		
		// Provjera potpunosti konfiguracije
		if (!acrobatPath.isEmpty() && !printerName.isEmpty() && !printerDriver.isEmpty() && !printerPort.isEmpty()) {
			// For example: "<acrobat>" /t "<user.dir>\test.pdf" "<name>" "<driver>" "<port>". The
			// PDF is looked up in the working directory. The arguments are passed one by one, so
			// paths and printer names containing spaces stay whole on every system.
			String cmd = "\"" + acrobatPath + "\" /t \"" + currentDir + System.getProperty("file.separator") + filename + "\" \"" + 
				printerName + "\" \"" + printerDriver + "\" \"" + printerPort + "\" ";
			
			// cmd is only logged, while the process starts from the separate argument array below,
			// so the two must be changed together.
			logger.debug("ispisiTestnuPotvrdu cmd=" + cmd);
			try {
			  Runtime.getRuntime().exec(new String[] {acrobatPath, "/t", currentDir + System.getProperty("file.separator") + filename,
				  printerName, printerDriver, printerPort});
			  // exec returns once the process has started, so this message confirms the launch,
			  // not a finished print.
			  MessageDialog.information("Testna potvrda je poslana na printer " + printerName);
			  
			} catch (IOException e) {
				unhLogger.error("Printanje potvrde nije uspjelo; e=" + e);
				MessageDialog.error("Ispis testne potvrde na printer " + printerName + " nije uspjelo.\n" + 
					"Greška: " + e.getMessage());
			}
		} else {
			MessageDialog.information("Potvrda se ne može ispisati jer konfiguracijske datoteke nisu potpune.");
		}
	}
	
	
	@Override
	public boolean isActionPermittedByFrame(String action) {
		
		// Printeri is enabled only while the detail form's state is 4; other actions fall through
		// to the checks below.
		if (printerListaForm.getFsa().getState() != 4 && action.equals(PRINTERI_BUTTON)) {
			return false;
		}
		
		// The test print is allowed only for the print server whose ID matches the id in
		// printserver.config, and only while both forms show data.
		if (action.equals(TEST)) {
			String psID = PropertyManager.getProperty(psProperties, "id");
			if (!printServerForm.getFormField("F.IDprintserver").getWrapperField().getFormatted().equals(psID)) {
				return false;
			}
			if (!printerListaForm.getFsa().isDataState() || !printServerForm.getFsa().isDataState()) {
				return false;
			}
		}
		return super.isActionPermittedByFrame(action);
	}
}
