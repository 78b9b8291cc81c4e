/*
 * Benchmark subscriber that opens a session from the file named by args[0] and times that open. It
 * subscribes with type evt and counts events until a byte arrives on standard input, then prints
 * the count and closes.
 */
package ants.comm.examples;

import ants.comm.RemoteEventListener;
import ants.comm.Session;
import ants.comm.SessionException;
import ants.comm.SessionFactory;
import ants.util.Debug;

import java.io.IOException;
import java.util.Hashtable;

public class Receiver implements RemoteEventListener {
	
	/**
	 * Incremented once by eventArrived for each delivered event.
	 */
	public int n = 0;

	public void eventArrived(Hashtable env) {
		n++;
	}

	public static void main(String[] args) {
		try {
			Receiver listener = new Receiver();

			long connStart = System.currentTimeMillis();
			Session session = SessionFactory.createSession(args[0]);
			long connEnd = System.currentTimeMillis();
			System.out.println("CONN TIME = " + (connEnd-connStart));
			
			Hashtable tab = new Hashtable();

			tab.put("type", "evt");
			
			session.addRemoteEventListener(listener, tab);

			System.in.read();

			System.out.println(listener.n);

			session.close();
		} catch (IOException e) {
			Debug.error(e);
		} catch (SessionException e) {
			Debug.error(e);
		}
	}
}
