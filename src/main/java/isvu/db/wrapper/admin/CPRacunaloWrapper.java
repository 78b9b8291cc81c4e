/*
 * Row wrapper for CPRacunalo that can carry its _client row as a parent wrapper linked by the
 * shared IP key. insert and update write the client row before the computer row.
 */
package isvu.db.wrapper.admin;

import hr.fer.zpm.db.util.DatabaseToolkit;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.QBEManager;
import hr.fer.zpm.db.wrapper.RowWrapper;
import hr.fer.zpm.db.wrapper.RowWrapperExpandConstraint;

import isvu.db.table.admin.CPRacunaloTable;

import java.sql.Connection;
import java.sql.SQLException;

public class CPRacunaloWrapper extends RowWrapper {

	public CharField IPAdresa;
	public CharField vncPwd;
	public CharField OS;

	public ClientWrapper _client;

	public CPRacunaloWrapper(
		String name,
		RowWrapper childWrapper,
		DatabaseToolkit toolkit,
		Connection connection,
		RowWrapperExpandConstraint constraint) {
		super(name);
		setDatabaseToolkitAndConnection(toolkit, connection);
		setChildWrapper(childWrapper);

		setTable(new CPRacunaloTable());

		// The client wrapper is built only when the expand constraint allows it; otherwise _client
		// stays null and insert and update touch only this table.
		if (continueExpand("_client", constraint)) {
			_client = new ClientWrapper("_client", this, toolkit, connection, constraint);
			addParentWrapper(_client, "fkCPRacunaloClient");
		}

		setQBEManager(new QBEManager(this));
		setReferences();

		setDefaultOrderBy();
	}

	/**
	 * Racunalo i klijent imaju isti kljuc (IP adresu); klijent se sprema prvi jer ga racunalo
	 * referencira.
	 */
	@Override
	public void insert() throws SQLException {
		if (_client != null) {
			// Copies this row's primary key into the client so both rows share the IP address;
			// alreadyExists then picks update or insert.
			_client.setPrimKeyWithoutClear(getPrimKeyValues());
			if (_client.alreadyExists()) {
				_client.update();
			} else {
				_client.insert();
			}
		}
		super.insert();
	}

	@Override
	public int update() throws SQLException {
		if (_client != null) {
			_client.update();
		}
		return super.update();
	}
}
