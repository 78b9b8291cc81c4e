/*
 * Listener that counts arrived events; both methods synchronize so a reader on another thread sees
 * each increment.
 */
package ants.comm.tests;

import ants.comm.RemoteEventListener;

import java.util.Hashtable;

/**
 * Counts the events it receives.
 */
public class Counter implements RemoteEventListener {

	private int cnt = 0;

	public synchronized void eventArrived(Hashtable env) {
		cnt++;
	}

	public synchronized int getCnt() {
		return cnt;
	}
}
