/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): whether the application runs
 * from an IDE, as the JVM argument -DisIDE=true says. */
package hr.fer.zpm.dev;

public class IDEApplication {

	private static boolean ideApp;

	public static void readVMArgumentAndSetIdeApp() {
		ideApp = Boolean.getBoolean("isIDE");
	}
}
