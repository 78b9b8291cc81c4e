/*
 * Describes the CPRacunalo table: an IP address key plus VNC password and OS columns, where the
 * key must also exist as an IPAdresa in _client.
 */
package isvu.db.table.admin;

import hr.fer.zpm.db.table.Table;

/**
 * Tablica CPRacunalo: racunalo kojim upravlja Centar potpore.
 */
public class CPRacunaloTable extends Table {

	public CPRacunaloTable() {
		super("CPRacunalo");
		addColumn("IPAdresa", true);
		addColumn("vncPwd", false);
		addColumn("OS", false);
		setPrimaryKey(new String[] {"IPAdresa"});
		addForeignKey("fkCPRacunaloClient", new String[] {"IPAdresa"}, "_client", new String[] {"IPAdresa"});
	}
}
