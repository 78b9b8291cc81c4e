/*
 * Example subscriber that takes a properties file path as its first argument, so that file picks
 * the session provider, and prints each event whose num is between 7 and 14.
 */
package ants.comm.examples;

import ants.comm.RemoteEventListener;
import ants.comm.Session;
import ants.comm.SessionException;
import ants.comm.SessionFactory;

import java.io.IOException;
import java.util.Hashtable;

public class GenericNumConsumer {

	public class Listener1 implements RemoteEventListener {
		public void eventArrived(Hashtable env) {
			System.out.println("event arrived !!!  " + env);
		}
	}

	public GenericNumConsumer(String file) {
		try {
			Session session = SessionFactory.createSession(file);

			Listener1 listener = new Listener1();
			
			session.addRemoteEventListener(listener, "num > 7 AND num < 14");
		} catch (SessionException e) {
			e.getException().printStackTrace();
		}
	}

	public static void main(String[] args) {
		new GenericNumConsumer(args[0]);
		System.out.println("Ready !  (Press CTRL+C to exit)");
		try {
			// Blocks on standard input so main does not return; any IOException is ignored.
			System.in.read();
		} catch (IOException e) {
		}
	}
}
