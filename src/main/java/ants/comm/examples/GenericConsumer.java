/*
 * Command-line consumer that opens a session from a properties file and subscribes two listeners,
 * with attribute tables whose arg1 is terrance or filip, each printing a fixed line. main then
 * blocks on stdin so the process stays alive while events arrive.
 */
package ants.comm.examples;

import ants.comm.RemoteEventListener;
import ants.comm.Session;
import ants.comm.SessionException;
import ants.comm.SessionFactory;

import java.io.IOException;
import java.util.Hashtable;

public class GenericConsumer {

	public class Listener1 implements RemoteEventListener {
		public void eventArrived(Hashtable env) {
			System.out.println("Terrance event !!!");
		}
	}

	public class Listener2 implements RemoteEventListener {
		public void eventArrived(Hashtable env) {
			System.out.println("Filip event !!!");
		}
	}

	/**
	 * Two listeners on different attribute tables get two separate subscriptions, each keyed by
	 * its own table.
	 */
	public GenericConsumer(String file) {
		try {
			Session session = SessionFactory.createSession(file);

			Listener1 terranceListener = new Listener1();
			Listener2 filipListener = new Listener2();
			
			Hashtable env = new Hashtable();
			env.put("arg1", "terrance");
			
			session.addRemoteEventListener(terranceListener, env);

			Hashtable env2 = new Hashtable();
			env2.put("arg1", "filip");
			
			session.addRemoteEventListener(filipListener, env2);
		} catch (SessionException e) {
			// The exception is only printed, so the constructor still returns and main goes on to
			// print Ready.
			e.getException().printStackTrace();
		}
	}

	/**
	 * args[0] is the path of the session properties file.
	 */
	public static void main(String[] args) {
		// Throws ArrayIndexOutOfBoundsException when run with no arguments.
		new GenericConsumer(args[0]);
		System.out.println("Ready !  (Press CTRL+C to exit)");
		try {
			System.in.read();
		} catch (IOException e) {
		}
	}
}
