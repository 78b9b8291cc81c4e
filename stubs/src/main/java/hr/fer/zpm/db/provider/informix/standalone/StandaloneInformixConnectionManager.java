/* Stand-in for the outside framework hr.fer.zpm (no registry serves it). The database was Informix,
 * which cannot be had here: this manager connects to PostgreSQL. Strings are sent untyped, so the
 * server converts them to the column's type as Informix did. */
package hr.fer.zpm.db.provider.informix.standalone;

import hr.fer.zpm.common.PropertyManager;
import hr.fer.zpm.db.app.standalone.ConnectionManager;
import hr.fer.zpm.db.util.DatabaseToolkit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class StandaloneInformixConnectionManager extends ConnectionManager {

	public StandaloneInformixConnectionManager(DatabaseToolkit toolkit) {
	}

	public Connection getConnection() throws SQLException {
		String url = "jdbc:postgresql://" + PropertyManager.getProperty(parameters, "host") + ":"
				+ PropertyManager.getProperty(parameters, "port") + "/"
				+ PropertyManager.getProperty(parameters, "database") + "?stringtype=unspecified";
		return DriverManager.getConnection(url, PropertyManager.getProperty(parameters, "username"),
				PropertyManager.getProperty(parameters, "password"));
	}
}
