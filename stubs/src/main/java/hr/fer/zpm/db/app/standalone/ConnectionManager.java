/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): opens connections with the
 * settings it is given (host, port, database, username, password). */
package hr.fer.zpm.db.app.standalone;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public abstract class ConnectionManager {

	protected Properties parameters = new Properties();

	public void setParameters(Properties parameters) {
		this.parameters = parameters;
	}

	public abstract Connection getConnection() throws SQLException;
}
