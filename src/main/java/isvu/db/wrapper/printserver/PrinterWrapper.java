/*
 * Row wrapper for a printer row that adds printerDriver and printerPort fields and, if the expand
 * constraint allows, a PrintServerWrapper parent whose pdf_print.config supplies those two values.
 */
package isvu.db.wrapper.printserver;

import hr.fer.zpm.common.PropertyManager;
import hr.fer.zpm.db.util.DatabaseToolkit;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.DbStatement;
import hr.fer.zpm.db.wrapper.IntegerField;
import hr.fer.zpm.db.wrapper.QBEManager;
import hr.fer.zpm.db.wrapper.RowWrapper;
import hr.fer.zpm.db.wrapper.RowWrapperExpandConstraint;
import hr.fer.zpm.db.wrapper.WrapperField;

import isvu.db.table.basic.PrinterTable;

import java.sql.Connection;
import java.sql.SQLException;

public class PrinterWrapper extends RowWrapper {

	public CharField nazivPrinter;
	public CharField opis;
	public CharField IPAdresaPrintServer;	
	
	public CharField printerDriver;
	public CharField printerPort;
	
	public PrintServerWrapper printServer;

	
	/**
	 * These hold the property keys built in the last loop pass of fillUnboundWrapperFields.
	 */
	String printer_name;
	String printer_driver;
	String printer_port;
	
	public PrinterWrapper(
		String name,
		RowWrapper childWrapper,
		DatabaseToolkit toolkit,
		Connection connection,
		RowWrapperExpandConstraint constraint) {
		super(name);
		setDatabaseToolkitAndConnection(toolkit, connection);
		setChildWrapper(childWrapper);

		setTable(new PrinterTable());
		
		
		printerDriver = new CharField(this, "printerDriver", "", "", 50, 0, true, false);
		addWrapperField(printerDriver);
		printerPort = new CharField(this, "printerPort", "", "", 20, 0, true, false);
		addWrapperField(printerPort);
		
		if (continueExpand("printServer", constraint)) {
			printServer = new PrintServerWrapper("printServer", this, toolkit, connection, constraint);
			addParentWrapper(printServer, "fkPrinterPrintServer");
		}

		setQBEManager(new QBEManager(this));
		setReferences();

		setDefaultOrderBy();
	}


	public PrinterWrapper(
		String name) {
		this(name, null, null, null, null);
	}

	public PrinterWrapper(
		RowWrapperExpandConstraint constraint) {
		this("printer", null, null, null, constraint);
	}
	
	public PrinterWrapper() {
		this("printer", null, null, null, null);
	}

	public PrinterWrapper(
		DatabaseToolkit toolkit,
		Connection connection) {
		this("printer", null, toolkit, connection, null);
	}

	public PrinterWrapper(
		DatabaseToolkit toolkit,
		Connection connection,
		RowWrapperExpandConstraint constraint) {
		this("printer", null, toolkit, connection, constraint);
	}
	
	
	/**
	 * Needs printServer to exist, since its pdf properties are read. With a count of 3, the keys
	 * checked are printer.0.name through printer.2.name.
	 */
	public void fillUnboundWrapperFields() throws SQLException {

		IntegerField brojPrintera = new IntegerField();
		// The count of printer rows for the same print server address sets how many numbered
		// printer entries in the config are searched.
		String select = 
			" SELECT COUNT(*) FROM printer " + 
			" WHERE IPAdresaPrintServer = " + IPAdresaPrintServer.getQuotedFormatted();
		DbStatement.executeSelectIntoAndRelease(select, new WrapperField[] {
														brojPrintera});
		
		for (int i=0; i<brojPrintera.getIntValue(); i++) {
			
			printer_name =  "printer." + i + ".name";
			printer_driver =  "printer." + i + ".driver";
			printer_port =  "printer." + i + ".port";

			String name = PropertyManager.getProperty(printServer.getPdfProperties(),printer_name);
			// The loop does not stop at a match, so a later entry with the same name overwrites
			// values from an earlier one; empty driver or port values leave the field unchanged.
			if (name.equals(nazivPrinter.getString()) ) {
				
				String driver = PropertyManager.getProperty(printServer.getPdfProperties(),printer_driver);
				if (!driver.equals("")) {
					printerDriver.setValue(driver);		
				}
				
				String port = PropertyManager.getProperty(printServer.getPdfProperties(),printer_port);
				if (!port.equals("")) {
					printerPort.setValue(port);
				} 
			}
		}
	}
}
