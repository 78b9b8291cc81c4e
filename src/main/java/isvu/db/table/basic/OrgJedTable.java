/*
 * Describes the orgJed table of organisational units, keyed by an integer code, with a name and a
 * parent unit code.
 */
package isvu.db.table.basic;

import hr.fer.zpm.db.table.Table;

import java.sql.Types;

/**
 * Tablica orgJed: organizacijske jedinice (ustanove) i jedinica kojoj pripadaju.
 */
public class OrgJedTable extends Table {

	public OrgJedTable() {
		super("orgJed");
		addColumn("sifOrgJed", Types.INTEGER, true);
		addColumn("nazOrgJed", true);
		addColumn("sifGenOrgJed", Types.INTEGER, false);
		setPrimaryKey(new String[] {"sifOrgJed"});
		// Self-reference: sifGenOrgJed points at another orgJed row, so units form a hierarchy.
		addForeignKey("fkOrgJedGenOrgJed", new String[] {"sifGenOrgJed"}, "orgJed", new String[] {"sifOrgJed"});
	}
}
