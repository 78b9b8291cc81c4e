package isvu.db.table.basic;

import hr.fer.zpm.db.table.Table;

import java.sql.Types;

/**
 * Tablica rtOrgJed: korisnicko ime osobe za rad na ustanovi.
 */
public class RtOrgJedTable extends Table {

	public RtOrgJedTable() {
		super("rtOrgJed");
		addColumn("oznOsoba", Types.INTEGER, true);
		addColumn("sifOrgJed", Types.INTEGER, true);
		addColumn("login_name", true);
		addColumn("deflogin_name", false);
		setPrimaryKey(new String[] {"oznOsoba", "sifOrgJed"});
	}
}
