/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): whether this run is a
 * development run (unset counts as no). */
package hr.fer.zpm.dev;

public class DevApplication {

	private static Boolean devApp;

	public static boolean isDevApp() {
		return Boolean.TRUE.equals(devApp);
	}

	public static void setDevApp(Boolean value) {
		devApp = value;
	}
}
