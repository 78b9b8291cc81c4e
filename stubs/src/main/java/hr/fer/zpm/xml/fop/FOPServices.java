/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): sets up FOP 0.20.5 (fonts
 * and the rest of its user configuration) and gives its logger. */
package hr.fer.zpm.xml.fop;

import java.io.File;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Options;

public class FOPServices {

	public static void init(String userConfigPath) {
		try {
			if (new File(userConfigPath).exists()) {
				new Options(new File(userConfigPath));
			} else {
				new Options();
			}
		} catch (FOPException e) {
			org.apache.log4j.Logger.getLogger(FOPServices.class).warn("FOP configuration failed; e=" + e);
		}
	}

	public static org.apache.avalon.framework.logger.Logger getDefaultLogger() {
		return new ConsoleLogger(ConsoleLogger.LEVEL_WARN);
	}
}
