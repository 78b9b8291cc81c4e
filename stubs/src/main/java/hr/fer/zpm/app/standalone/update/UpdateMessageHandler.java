/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): where the update manager
 * reports what it does. */
package hr.fer.zpm.app.standalone.update;

public interface UpdateMessageHandler {

	void message(String text);
}
