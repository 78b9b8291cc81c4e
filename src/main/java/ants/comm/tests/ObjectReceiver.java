package ants.comm.tests;

import ants.comm.RemoteEventListener;

import java.util.Hashtable;

/**
 * Keeps the object of the last event it receives.
 */
public class ObjectReceiver implements RemoteEventListener {

	private Object obj;

	public synchronized void eventArrived(Hashtable env) {
		obj = env.get("object");
	}

	public synchronized Object getObj() {
		return obj;
	}
}
