package ants.comm.jsdt;

import ants.comm.RemoteEventListener;

import com.sun.media.jsdt.Data;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Delivers one received event to the listeners of every subscription it matches: an event
 * matches a subscription map when it holds each of the map's keys with an equal value.
 */
public class EventHandler extends Thread {

	private Hashtable subscriptions;

	private Data data;

	public EventHandler(Hashtable subscriptions, Data data) {
		this.subscriptions = subscriptions;
		this.data = data;
	}

	public void run() {
		Hashtable evt = (Hashtable) data.getObject();
		Object[] subs = subscriptions.keySet().toArray();
		for (int i = 0; i < subs.length; i++) {
			Vector listeners = (Vector) subscriptions.get(subs[i]);
			if (listeners != null && matches((Hashtable) subs[i], evt))
				for (Enumeration e = listeners.elements(); e.hasMoreElements();)
					((RemoteEventListener) e.nextElement()).eventArrived(evt);
		}
	}

	private static boolean matches(Hashtable sub, Hashtable evt) {
		for (Enumeration e = sub.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (!sub.get(key).equals(evt.get(key)))
				return false;
		}
		return true;
	}
}
