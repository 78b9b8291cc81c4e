/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): tells the user that the
 * connection was lost and has the application frame connect again. */
package hr.fer.zpm.app.standalone.gui.misc;

import hr.fer.zpm.app.standalone.gui.GUIApplicationContext;
import hr.fer.zpm.app.standalone.gui.frame.ApplicationFrame;
import hr.fer.zpm.app.standalone.gui.util.MessageDialog;
import hr.fer.zpm.db.app.standalone.TransactionHandler;

import java.sql.SQLException;

public class GUITransactionHandler implements TransactionHandler {

	public void reconnect() throws SQLException {
		MessageDialog.information("Veza s bazom je prekinuta. Aplikacija se ponovo spaja.");
		((ApplicationFrame) GUIApplicationContext.getDefaultFrame()).reconnect();
	}
}
