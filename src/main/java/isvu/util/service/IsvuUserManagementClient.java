/*
 * Changes a database user's password. It opens a throwaway connection with the old password to
 * verify it, then runs the promijeniLozinku procedure with the new password.
 */
package isvu.util.service;

import hr.fer.zpm.app.standalone.gui.dialog.UserManagementClient;
import hr.fer.zpm.db.util.DbManager;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.DbPreparedStatement;
import hr.fer.zpm.db.wrapper.WrapperField;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Promjena lozinke korisnika. Korisnici ISVU aplikacija su korisnici baze: stara lozinka se provjerava
 * prijavom na bazu, a nova se postavlja procedurom promijeniLozinku.
 */
public class IsvuUserManagementClient implements UserManagementClient {

	public void changePassword(String user, String oldPassword, String newPassword) throws Exception {
		// Reuses the JDBC URL of the application's default connection, so the check hits the same
		// database.
		String url = DbManager.getDefaultConnection().getMetaData().getURL();
		try {
			// Any SQLException here, not only a wrong password, is reported as an incorrect old
			// password; a successful connection is closed at once.
			DriverManager.getConnection(url, user, oldPassword).close();
		} catch (SQLException e) {
			throw new Exception("Stara lozinka nije ispravna.");
		}
		DbPreparedStatement prepStmt = new DbPreparedStatement();
		try {
			prepStmt.prepareStatement("EXECUTE PROCEDURE promijeniLozinku(?)");
			prepStmt.setValueFromWrapperField(1, CharField.createCharField(newPassword));
			prepStmt.executeSelectInto(new WrapperField[] {new CharField()});
		} catch (SQLException e) {
			throw new Exception(DbManager.interpret(e));
		} finally {
			prepStmt.close();
		}
	}
}
