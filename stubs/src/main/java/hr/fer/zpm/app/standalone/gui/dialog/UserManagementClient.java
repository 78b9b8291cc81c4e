/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): the service that changes a
 * user's password. */
package hr.fer.zpm.app.standalone.gui.dialog;

public interface UserManagementClient {

	/** Throws an exception whose message tells the user why the change failed. */
	void changePassword(String user, String oldPassword, String newPassword) throws Exception;
}
