/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): the user's own settings
 * live in the user's configuration folder, which init makes when it is missing. */
package hr.fer.zpm.app.standalone;

public class UserPropertyManager {

	public static void init() {
		AppPropertyManager.createUserConfigDir();
	}
}
