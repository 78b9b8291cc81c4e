/*
 * Lists printers, each joined to its print server, in a grid where the driver and port can be
 * edited. After a row is inserted, updated or deleted, or several rows are deleted, the form
 * rebuilds pdf_print.config. It loads that file through the print server wrapper, writes the
 * Acrobat path and every grid row back into it in properties format, then loads the same file
 * again. The written file is placed in the working directory.
 */
package isvu.app.standalone.gui.form.printserver;

import hr.fer.zpm.app.standalone.gui.control.FormField;
import hr.fer.zpm.app.standalone.gui.control.TextFormField;
import hr.fer.zpm.app.standalone.gui.form.GridForm;
import hr.fer.zpm.app.standalone.gui.frame.FormFrame;
import hr.fer.zpm.common.PropertyManager;
import hr.fer.zpm.db.wrapper.RowWrapperExpandConstraint;

import isvu.db.wrapper.printserver.PrintServerWrapper;
import isvu.db.wrapper.printserver.PrinterWrapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PrinterListaForm extends GridForm
{
	protected PrinterWrapper printer;
	/**
	 * Read once, when the form is created, and used as the folder for the config file that
	 * writeFile writes.
	 */
	private String currentDir = System.getProperty("user.dir");
	private static Logger logger = Logger.getLogger(PrinterListaForm.class);
	private static Logger unhLogger = Logger.getLogger("UNHANDEXC_LOGGER");
	
	public PrinterListaForm(FormFrame frame)
	{
		this(frame, null);
	}
	
	public PrinterListaForm(FormFrame frame, String title)
	{
		super(frame, title);
		setDefaultWrapper();
		setDefaultFormFields();
		addToForm();
	}
	
	public void setDefaultWrapper()
	{
		RowWrapperExpandConstraint rwec = new RowWrapperExpandConstraint();
		// Attaching the printServer path gives each printer row a linked print server, which the
		// after-change hooks and writeFile use through printer.printServer.
		rwec.setAttachPattern("/printer/printServer");
		setWrapper(printer = new PrinterWrapper(rwec));
		System.out.println(wrapper.getWrapperTree());
		printer.setDefaultOrderBy();
		setFetchFields(new Object[] {printer});
	}
	
	public void setDefaultFormFields()
	{
		FormField nazivPrinterFF = new TextFormField("F.nazivPrinter", "Naziv printera", "", 30, this);
		addFormField(nazivPrinterFF, printer.nazivPrinter);
		FormField opisFF = new TextFormField("F.opis", "Opis printera", "", 30, this);
		addFormField(opisFF, printer.opis);
		FormField IPAdresaPrintServerFF = new TextFormField("F.IPAdresaPrintServer", "IP adresa print servera", "", 11, this);
		addFormField(IPAdresaPrintServerFF, printer.IPAdresaPrintServer);
		
		FormField printerDriverFF = new TextFormField("F.printerDriver", "Driver", "", 50, this);
		addFormField(printerDriverFF, printer.printerDriver);
		// The driver and port fields are explicitly enabled for both editing existing rows and
		// entering new ones.
		printerDriverFF.setUpdateEnabled(true);
		printerDriverFF.setInputEnabled(true);
		FormField printerPortFF = new TextFormField("F.printerPort", "Port", "", 20, this);
		addFormField(printerPortFF, printer.printerPort);
		printerPortFF.setUpdateEnabled(true);
		printerPortFF.setInputEnabled(true);
	}
	
	public void afterInsertRow()
	{
		// The first load supplies the properties that writeFile reads acrobat.path from; the
		// second load reads the file again after it has been rewritten.
		printer.printServer.loadProperties("pdf_print.config");
		writeFile("pdf_print.config");
		printer.printServer.loadProperties("pdf_print.config");
	}
	
	public void afterDeleteRow()
	{
		printer.printServer.loadProperties("pdf_print.config");
		writeFile("pdf_print.config");
		printer.printServer.loadProperties("pdf_print.config");
	}
	
	protected void afterUpdateRow()
	{
		printer.printServer.loadProperties("pdf_print.config");
		writeFile("pdf_print.config");
		printer.printServer.loadProperties("pdf_print.config");
	}
	
	protected void afterDeleteMultipleRows()
	{
		printer.printServer.loadProperties("pdf_print.config");
		writeFile("pdf_print.config");
		printer.printServer.loadProperties("pdf_print.config");
	}
	
	public void writeFile(String configFileName) 
	{
		logger.info("PrinterListaForm: Pisanje u file...");
		StringBuffer report = new StringBuffer();
		
		// Built from the working directory and the platform's separator, so the given name is
		// always resolved inside that folder.
		File config_path = new File(currentDir + System.getProperty("file.separator") + configFileName);
		File datoteka 	= config_path;
		
		Properties pdfProperties = printer.printServer.getPdfProperties();
		PrintServerWrapper printServer = printer.printServer;
			
			String acrobatPath = PropertyManager.getProperty(pdfProperties, "acrobat.path");
			// Backslashes are escapes in properties files, so they are doubled: C:\Acrobat is
			// written as C:\\Acrobat and reads back as the original path.
			String ap = acrobatPath.replace("\\", "\\\\");
			report.append("# primjer apsolutnog patha do Adobe Acrobata \n");
			report.append("acrobat.path=" + ap + "\n");
			report.append("\n");
			report.append("# primjer opisa prikljucenih printera \n");
			
			// Keys are numbered by grid row from 0, so a grid with three rows gives printer.0 to
			// printer.2, each with name, driver and port keys.
			for(int i = 0; i < getRowCount(); i++) {
				
				String printerName = getString(getFormField("F.nazivPrinter"),i);

				// A printer name such as a\b is written as a\\b so it keeps its backslash when the
				// file is read back.
				String pn = printerName.replace("\\", "\\\\");
				String printerDriver = getString(getFormField("F.printerDriver").getWrapperField(),i);

				String printerPort = getString(getFormField("F.printerPort").getWrapperField(),i);

				report.append("printer." + i + ".name=" + pn + "\n");
				report.append("printer." + i + ".driver=" + printerDriver + "\n");
				report.append("printer." + i + ".port=" + printerPort + "\n");
				report.append("\n");
			}
		
		try 
		{
			FileWriter out = new FileWriter(datoteka);
			out.write(report.toString());
			out.close();
		}

		catch (IOException e) 
		{
			// If writing fails, the error is only logged and the file may be left unwritten or
			// only partly written.
			unhLogger.fatal("Exception kod pisanja u file; e=" + e);
		}
	}
}
