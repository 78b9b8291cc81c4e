/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): what the transaction manager
 * asks of the application when the connection is lost. */
package hr.fer.zpm.db.app.standalone;

import java.sql.SQLException;

public interface TransactionHandler {

	/** Opens the default connection again, or throws when it cannot. */
	void reconnect() throws SQLException;
}
