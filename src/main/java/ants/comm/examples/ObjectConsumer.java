/*
 * Example subscriber that registers under the single pair arg1 value1 and expects each event to
 * carry a JavaObject under the key object, printing its name.
 */
package ants.comm.examples;

import ants.comm.RemoteEventListener;
import ants.comm.Session;
import ants.comm.SessionException;
import ants.comm.SessionFactory;

import java.io.IOException;
import java.util.Hashtable;

public class ObjectConsumer {

	public class Listener1 implements RemoteEventListener {
		public void eventArrived(Hashtable env) {
			
			// An event with no object entry gives null here and a NullPointerException on getName;
			// any other type fails the cast.
			JavaObject o = (JavaObject)env.get("object");
			
			System.out.println("event arrived !!!  " + o.getName());
		}
	}

	public ObjectConsumer(String file) {
		try {
			Session session = SessionFactory.createSession(file);
			
			Listener1 listener = new Listener1();
			
			Hashtable env = new Hashtable();
			env.put("arg1", "value1");
			
			session.addRemoteEventListener(listener, env);
			
		} catch (SessionException e) {
			e.getException().printStackTrace();
		}
	}

	public static void main(String[] args) {
		new ObjectConsumer(args[0]);
		System.out.println("Ready !  (Press CTRL+C to exit)");
		try {
			System.in.read();
		} catch (IOException e) {
		}
	}
}
