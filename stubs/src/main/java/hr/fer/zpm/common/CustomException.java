/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a checked exception that
 * can carry the exception that caused it. */
package hr.fer.zpm.common;

public class CustomException extends Exception {

	private Throwable nextException;

	public CustomException(String message) {
		super(message);
	}

	public Throwable getNextException() {
		return nextException;
	}

	public void setNextException(Exception e) {
		nextException = e;
	}
}
