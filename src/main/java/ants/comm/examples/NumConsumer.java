/*
 * Example subscriber that opens a session from the properties file named by the first argument and
 * registers a listener under a two-pair attribute table, arg1 and arg2, printing each event it is
 * handed.
 */
package ants.comm.examples;

import ants.comm.RemoteEventListener;
import ants.comm.Session;
import ants.comm.SessionException;
import ants.comm.SessionFactory;

import java.io.IOException;
import java.util.Hashtable;

public class NumConsumer {

	public class Listener1 implements RemoteEventListener {
		public void eventArrived(Hashtable env) {
			System.out.println("event arrived !!!  " + env);
		}
	}

	public NumConsumer(String file) {
		try {
			Session session = SessionFactory.createSession(file);
			
			Listener1 listener = new Listener1();
			
			Hashtable env = new Hashtable();
			env.put("arg1", "value1");
			env.put("arg2", "value2");
			
			// The same table also serves as the lookup key for a later removeRemoteEventListener
			// call.
			session.addRemoteEventListener(listener, env);
			
		} catch (SessionException e) {
			e.getException().printStackTrace();
		}
	}

	public static void main(String[] args) {
		new NumConsumer(args[0]);
		System.out.println("Ready !  (Press CTRL+C to exit)");
		try {
			System.in.read();
		} catch (IOException e) {
		}
	}
}
