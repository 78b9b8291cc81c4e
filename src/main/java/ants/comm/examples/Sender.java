/*
 * Benchmark publisher that opens a session from the file named by args[0] and times that open. It
 * then sends 10000 notifications carrying type evt, the pair Receiver subscribes with, and prints
 * the send time.
 */
package ants.comm.examples;

import ants.comm.Session;
import ants.comm.SessionException;
import ants.comm.SessionFactory;
import ants.util.Debug;

import java.util.Hashtable;

public class Sender {

	public Sender() {
	}

	public static void main(String[] args) {
		try {

			long connStart = System.currentTimeMillis();
			Session session = SessionFactory.createSession(args[0]);
			long connEnd = System.currentTimeMillis();
			System.out.println("CONN TIME = " + (connEnd-connStart));
			
			Hashtable tab = new Hashtable();

			tab.put("type", "evt");
			tab.put("msg", "sdsds");
			
				long sendStart = System.currentTimeMillis();
				// The same table is sent each time; no value changes between sends.
				for(int i=0; i<10000; i++)
					session.send(tab);
				long sendEnd = System.currentTimeMillis();
				
				System.out.println("SEND TIME = " + (sendEnd-sendStart));

			session.close();

		} catch (SessionException e) {
			Debug.error(e);
		}
	}
}
