/*
 * Example subscriber that builds its environment in code, opens an Elvin session through
 * SessionFactory and prints each notification whose num lies strictly between 7 and 14. Host and
 * port come from system properties with the same key names, with defaults when they are unset.
 */
package ants.comm.examples;

import ants.comm.Context;
import ants.comm.RemoteEventListener;
import ants.comm.Session;
import ants.comm.SessionException;
import ants.comm.SessionFactory;

import java.io.IOException;
import java.util.Hashtable;

public class ElvinNumConsumer {

	public class Listener1 implements RemoteEventListener {
		public void eventArrived(Hashtable env) {
			System.out.println("event arrived !!!  " + env);
		}
	}

	public ElvinNumConsumer() {
		try {
			Hashtable env = new Hashtable();
			
			// url del server elvin
			env.put (Context.PROVIDER_URL, System.getProperty(Context.PROVIDER_URL, "elvin-host.example"));
			env.put (Context.PROVIDER_PORT, System.getProperty(Context.PROVIDER_PORT, "2917"));
			
			// clase de session a crear
			env.put(
				Context.PROVIDER_CLASS,
				"ants.comm.elvin.Session");
			
			Session session = SessionFactory.createSession(env);

			Listener1 listener = new Listener1();
			
			// This expression uses &&; a notification with num 10 matches, one with num 14 does
			// not.
			session.addRemoteEventListener(listener, "num > 7 && num < 14");
			
		} catch (SessionException e) {
			e.getException().printStackTrace();
		}
	}

	public static void main(String[] args) {
		new ElvinNumConsumer();
		System.out.println("Ready !  (Press CTRL+C to exit)");
		try {
			System.in.read();
		} catch (IOException e) {
		}
	}
}
