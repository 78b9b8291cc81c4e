/*
 * Row wrapper for rtOrgJed exposing person, unit and login name fields; unlike the other wrappers
 * it sets no toolkit, connection, child or parent wrappers.
 */
package isvu.db.wrapper.basic;

import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.IntegerField;
import hr.fer.zpm.db.wrapper.QBEManager;
import hr.fer.zpm.db.wrapper.RowWrapper;

import isvu.db.table.basic.RtOrgJedTable;

public class RtOrgJedWrapper extends RowWrapper {

	public IntegerField oznOsoba;
	public IntegerField sifOrgJed;
	public CharField login_name;

	public RtOrgJedWrapper() {
		super("rtOrgJed");

		setTable(new RtOrgJedTable());

		setQBEManager(new QBEManager(this));
		setReferences();

		setDefaultOrderBy();
	}
}
