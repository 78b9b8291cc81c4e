/*
 * Describes the printer table: named printers attached to a print server by its IP address.
 */
package isvu.db.table.basic;

import hr.fer.zpm.db.table.Table;

/**
 * Tablica printer: printeri pridruzeni print serveru.
 */
public class PrinterTable extends Table {

	public PrinterTable() {
		super("printer");
		addColumn("nazivPrinter", true);
		addColumn("opis", false);
		addColumn("IPAdresaPrintServer", true);
		// Composite key, so one printer name may repeat across different print servers but not on
		// the same one.
		setPrimaryKey(new String[] {"nazivPrinter", "IPAdresaPrintServer"});
		addForeignKey("fkPrinterPrintServer", new String[] {"IPAdresaPrintServer"}, "printServer", new String[] {"IPAdresaPrintServer"});
	}
}
