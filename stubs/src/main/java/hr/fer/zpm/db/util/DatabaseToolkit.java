/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a database provider and its
 * error interpreter, kept together. */
package hr.fer.zpm.db.util;

public class DatabaseToolkit {

	private final DatabaseProvider databaseProvider;
	private final SQLExceptionInterpreter interpreter;

	public DatabaseToolkit(DatabaseProvider databaseProvider, SQLExceptionInterpreter interpreter) {
		this.databaseProvider = databaseProvider;
		this.interpreter = interpreter;
	}

	public DatabaseProvider getDatabaseProvider() {
		return databaseProvider;
	}

	public SQLExceptionInterpreter getInterpreter() {
		return interpreter;
	}
}
