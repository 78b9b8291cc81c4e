/*
 * Example subscriber that opens a session from a properties file and registers two listeners, each
 * under its own attribute table, arg1 terrance or arg1 filip. The tables differ, so each listener
 * gets a separate subscription.
 */
package ants.comm.examples;

import ants.comm.RemoteEventListener;
import ants.comm.Session;
import ants.comm.SessionException;
import ants.comm.SessionFactory;

import java.io.IOException;
import java.util.Hashtable;

public class GenericObjectConsumer {

	public class Listenerd implements RemoteEventListener {
	public void eventArrived(Hashtable env) {
		System.out.println("Filip event !!!");
		// The value under object is cast to Persona; any other type throws ClassCastException, and
		// a missing one gives NullPointerException on the next line.
		Persona o = (Persona)env.get("object");
		System.out.println(o.edad);
	}
}

	public GenericObjectConsumer(String file) {
		try {
			Session session = SessionFactory.createSession(file);

			ListenerX terranceListener = new ListenerX();
			Listenerd filipListener = new Listenerd();
			
			Hashtable env = new Hashtable();
			env.put("arg1", "terrance");
			
			session.addRemoteEventListener(terranceListener, env);

			Hashtable env2 = new Hashtable();
			env2.put("arg1", "filip");
			
			session.addRemoteEventListener(filipListener, env2);
		} catch (SessionException e) {
			e.getException().printStackTrace();
		}
	}

	public static void main(String[] args) {
		new GenericObjectConsumer(args[0]);
		System.out.println("Ready !  (Press CTRL+C to exit)");
		try {
			System.in.read();
		} catch (IOException e) {
		}
	}
}
