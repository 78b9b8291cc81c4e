/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): the application's files.
 * The application directory is the working directory (the system property user.dir). */
package hr.fer.zpm.app.standalone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class AppPropertyManager {

	public static String getApplicationPath(String filename) {
		return new File(System.getProperty("user.dir"), filename).getPath();
	}

	/** A folder in the user's home for the settings of this application. */
	public static String getUserConfigDir() {
		return new File(System.getProperty("user.home"), "." + ApplicationContext.getApplicationName()).getPath();
	}

	public static void createUserConfigDir() {
		new File(getUserConfigDir()).mkdirs();
	}

	/**
	 * Loads a properties file; a relative name is taken in the application directory. The flag marks
	 * a file that holds secrets: neither method here ever logs values, so it changes nothing.
	 */
	public static void loadProperties(String filename, Properties props, boolean secret)
			throws FileNotFoundException, IOException {
		InputStream in = new FileInputStream(resolve(filename));
		try {
			props.load(in);
		} finally {
			in.close();
		}
	}

	public static void saveProperties(String filename, Properties props, boolean secret) throws IOException {
		OutputStream out = new FileOutputStream(resolve(filename));
		try {
			props.store(out, ApplicationContext.getApplicationName());
		} finally {
			out.close();
		}
	}

	private static File resolve(String filename) {
		File f = new File(filename);
		return f.isAbsolute() ? f : new File(getApplicationPath(filename));
	}
}
