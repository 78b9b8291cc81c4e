package ants.comm;

import java.util.Hashtable;

/**
 * Receives the events of a session that match the subject or attributes it was added with.
 */
public interface RemoteEventListener {

	public void eventArrived(Hashtable env);
}
