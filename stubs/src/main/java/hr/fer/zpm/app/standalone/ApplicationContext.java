/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): the application's names and
 * the Java version check. */
package hr.fer.zpm.app.standalone;

public class ApplicationContext {

	private static String applicationName = "application";
	private static String applicationDisplayName = "";

	public static String getApplicationName() {
		return applicationName;
	}

	public static void setApplicationName(String name) {
		applicationName = name;
	}

	public static String getApplicationDisplayName() {
		return applicationDisplayName;
	}

	public static void setApplicationDisplayName(String name) {
		applicationDisplayName = name;
	}

	/** True when java.version is at least the given one, compared number by number ("1.8.0"). */
	public static boolean isSufficientVMVersion(String required) {
		String[] have = System.getProperty("java.version").split("[._+-]");
		String[] need = required.split("[._+-]");
		for (int i = 0; i < need.length; i++) {
			int h = i < have.length ? number(have[i]) : 0;
			int n = number(need[i]);
			if (h != n) {
				return h > n;
			}
		}
		return true;
	}

	private static int number(String s) {
		String digits = s.replaceAll("[^0-9].*", "");
		return digits.equals("") ? 0 : Integer.parseInt(digits);
	}
}
