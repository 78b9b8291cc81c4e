/*
 * Defines the event session contract: open it with an environment table, register listeners by
 * subject string or by attribute table, publish attributes or a serialized object, then close it.
 */
package ants.comm;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * This interface hides the differences among event systems.
 */
public interface Session {

	public void addRemoteEventListener(RemoteEventListener listener, String subject) 
											throws SessionException; 
	
	public void addRemoteEventListener(RemoteEventListener listener, Hashtable env) 
			throws SessionException; 
	
	public void close() throws SessionException;

	public void open(Hashtable env) throws SessionException;

	public void removeRemoteEventListener(String subject) throws SessionException;
	
	/**
	 * In the Elvin implementation this table is the same lookup key that was given to
	 * addRemoteEventListener.
	 */
	public void removeRemoteEventListener(Hashtable listener) throws SessionException;

	public void send(Hashtable attributes) throws SessionException;
	
	public void sendObj(Hashtable attributes, Serializable o) throws SessionException;
}
