/*
 * Row wrapper for the _client table with no parent wrappers, used as the leaf when
 * CPRacunaloWrapper expands to its client.
 */
package isvu.db.wrapper.admin;

import hr.fer.zpm.db.util.DatabaseToolkit;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.QBEManager;
import hr.fer.zpm.db.wrapper.RowWrapper;
import hr.fer.zpm.db.wrapper.RowWrapperExpandConstraint;

import isvu.db.table.admin.ClientTable;

import java.sql.Connection;

public class ClientWrapper extends RowWrapper {

	public CharField IPAdresa;
	public CharField description;
	public CharField useTunnel;

	public ClientWrapper(
		String name,
		RowWrapper childWrapper,
		DatabaseToolkit toolkit,
		Connection connection,
		RowWrapperExpandConstraint constraint) {
		super(name);
		setDatabaseToolkitAndConnection(toolkit, connection);
		setChildWrapper(childWrapper);

		setTable(new ClientTable());

		// Same setup order as the other wrappers: toolkit and connection, child link, table, QBE
		// manager, references, then default ordering.
		setQBEManager(new QBEManager(this));
		setReferences();

		setDefaultOrderBy();
	}
}
