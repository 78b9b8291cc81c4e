/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): update messages to a log. */
package hr.fer.zpm.app.standalone.update.console;

import hr.fer.zpm.app.standalone.update.UpdateMessageHandler;

import org.apache.log4j.Logger;

public class ConsoleMessageHandler implements UpdateMessageHandler {

	private final Logger logger;

	public ConsoleMessageHandler(Logger logger) {
		this.logger = logger;
	}

	public void message(String text) {
		logger.info(text);
	}
}
