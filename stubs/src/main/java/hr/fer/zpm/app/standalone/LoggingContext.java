/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): sets up log4j from
 * log4j.properties in the application directory, or to the console when there is none. */
package hr.fer.zpm.app.standalone;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

public class LoggingContext {

	public static void init() {
		File config = new File(AppPropertyManager.getApplicationPath("log4j.properties"));
		if (config.exists()) {
			PropertyConfigurator.configure(config.getPath());
		} else {
			BasicConfigurator.configure();
		}
	}
}
