/*
 * Row wrapper for orgJed that can expand into another OrgJedWrapper for the parent unit through
 * fkOrgJedGenOrgJed.
 */
package isvu.db.wrapper.basic;

import hr.fer.zpm.db.util.DatabaseToolkit;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.IntegerField;
import hr.fer.zpm.db.wrapper.QBEManager;
import hr.fer.zpm.db.wrapper.RowWrapper;
import hr.fer.zpm.db.wrapper.RowWrapperExpandConstraint;

import isvu.db.table.basic.OrgJedTable;

import java.sql.Connection;

public class OrgJedWrapper extends RowWrapper {

	public IntegerField sifOrgJed;
	public CharField nazOrgJed;
	public IntegerField sifGenOrgJed;

	public OrgJedWrapper genOrgJed;

	public OrgJedWrapper(
		String name,
		RowWrapper childWrapper,
		DatabaseToolkit toolkit,
		Connection connection,
		RowWrapperExpandConstraint constraint) {
		super(name);
		setDatabaseToolkitAndConnection(toolkit, connection);
		setChildWrapper(childWrapper);

		setTable(new OrgJedTable());

		// Recursive: the parent wrapper gets the same constraint, so continueExpand decides how
		// deep the unit chain goes, and the recursion stops when it returns false.
		if (continueExpand("genOrgJed", constraint)) {
			genOrgJed = new OrgJedWrapper("genOrgJed", this, toolkit, connection, constraint);
			addParentWrapper(genOrgJed, "fkOrgJedGenOrgJed");
		}

		setQBEManager(new QBEManager(this));
		setReferences();

		setDefaultOrderBy();
	}

	/**
	 * Top-level wrapper named orgJed with no child wrapper, toolkit, connection or constraint.
	 */
	public OrgJedWrapper() {
		this("orgJed", null, null, null, null);
	}
}
