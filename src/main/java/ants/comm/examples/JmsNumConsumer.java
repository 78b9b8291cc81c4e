/*
 * Example subscriber that fills an environment with JNDI settings, the connection factory and
 * topic names and the ants.comm.jms.Session class. It then lets SessionFactory create and open
 * that session and prints each event whose num is between 7 and 14.
 */
package ants.comm.examples;

import ants.comm.Context;
import ants.comm.RemoteEventListener;
import ants.comm.Session;
import ants.comm.SessionException;
import ants.comm.SessionFactory;

import java.io.IOException;
import java.util.Hashtable;

public class JmsNumConsumer {

	public class Listener1 implements RemoteEventListener {
		public void eventArrived(Hashtable env) {
			System.out.println("event arrived !!!  " + env);
		}
	}

	public JmsNumConsumer() {
		try {
			Hashtable env = new Hashtable();
			
			// factoria de sesiones
			env.put (	Context.INITIAL_CONTEXT_FACTORY,
				System.getProperty(Context.INITIAL_CONTEXT_FACTORY, "com.swiftmq.jndi.InitialContextFactoryImpl"));
			
			//url del server de jndi
			env.put(Context.PROVIDER_URL, System.getProperty(Context.PROVIDER_URL, "smqp://localhost:4001/timeout=30000"));
			
			// connection factory obtenida en el context
			env.put(Context.CONNECTION_FACTORY, "TopicConnectionFactory");
			
			// topic obtenido en el context
			env.put(Context.TOPIC, "testtopic");
			
			// clase de session a crear
			env.put(
				Context.PROVIDER_CLASS,
				"ants.comm.jms.Session");
			
			// SessionFactory reads only the provider class key; the JNDI, factory and topic keys
			// reach that session's open unchanged.
			Session session = SessionFactory.createSession(env);

			Listener1 listener = new Listener1();
			
			// This expression uses AND, while the Elvin example uses &&.
			session.addRemoteEventListener(listener, "num > 7 AND num < 14");
			
		} catch (SessionException e) {
			e.getException().printStackTrace();
		}
	}

	public static void main(String[] args) {
		new JmsNumConsumer();
		System.out.println("Ready !  (Press CTRL+C to exit)");
		try {
			System.in.read();
		} catch (IOException e) {
		}
	}
}
