/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): reads settings, giving ""
 * for a missing one, and names the application's temporary directory. */
package hr.fer.zpm.common;

import hr.fer.zpm.app.standalone.AppPropertyManager;

import java.io.File;
import java.util.Properties;

public class PropertyManager {

	/** The value without surrounding blanks, or "" when the key is absent. */
	public static String getProperty(Properties props, String key) {
		String value = props == null ? null : props.getProperty(key);
		return value == null ? "" : value.trim();
	}

	public static String getSystemProperty(String key) {
		return getProperty(System.getProperties(), key);
	}

	/** The folder "temp" in the application directory, made when missing. */
	public static String getTempDir() {
		File dir = new File(AppPropertyManager.getApplicationPath("temp"));
		dir.mkdirs();
		return dir.getPath();
	}

	public static String getTempPath(String filename) {
		return getTempDir() + File.separator + filename;
	}
}
