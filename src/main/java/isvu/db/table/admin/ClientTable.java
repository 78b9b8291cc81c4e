package isvu.db.table.admin;

import hr.fer.zpm.db.table.Table;

/**
 * Tablica _client: klijentsko racunalo, njegov opis i spaja li se kroz tunel (D/N).
 */
public class ClientTable extends Table {

	public ClientTable() {
		super("_client");
		addColumn("IPAdresa", true);
		addColumn("description", false);
		addColumn("useTunnel", true);
		setPrimaryKey(new String[] {"IPAdresa"});
	}
}
