package ants.comm;

/**
 * This class is the root of an exception hierarchy that
 * is thrown by this API.
 */
public class SessionException extends Exception {

	private Exception ex;

	public SessionException(Exception ex) {
		// ex must not be null, because its message becomes this exception's message.
		super(ex.getMessage());
		this.ex = ex;
	}

	public Exception getException() {
		return ex;
	}
}
