/*
 * Describes the printServer table, keyed by the server's IP address, with an ID, a SMALLINT port
 * and an integer unit code.
 */
package isvu.db.table.basic;

import hr.fer.zpm.db.table.Table;

import java.sql.Types;

/**
 * Tablica printServer: print server (racunalo) s portom na kojem prima zahtjeve za ispis.
 */
public class PrintServerTable extends Table {

	public PrintServerTable() {
		super("printServer");
		addColumn("IPAdresaPrintServer", true);
		addColumn("IDprintserver", true);
		addColumn("port", Types.SMALLINT, true);
		addColumn("sifVU", Types.INTEGER, false);
		setPrimaryKey(new String[] {"IPAdresaPrintServer"});
		// The server's IP address must be a CPRacunalo row, and sifVU must be an orgJed code.
		addForeignKey("fkPrintServerCPRacunalo", new String[] {"IPAdresaPrintServer"}, "CPRacunalo", new String[] {"IPAdresa"});
		addForeignKey("fkPrintServerOrgJed", new String[] {"sifVU"}, "orgJed", new String[] {"sifOrgJed"});
	}
}
