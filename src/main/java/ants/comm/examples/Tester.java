/*
 * Benchmark that sends and receives in one process: it times session creation, subscribes itself
 * to type evt notifications, times 10000 sends of a type evt table, then prints how many events n
 * counted.
 */
package ants.comm.examples;

import ants.comm.RemoteEventListener;
import ants.comm.Session;
import ants.comm.SessionFactory;
import ants.util.Debug;

import java.util.Hashtable;

public class Tester implements RemoteEventListener {
	
	public int n = 0;

	public void eventArrived(Hashtable env) {
		n++;
	}	
	public static void main(String[] args) {
		try {
			Tester listener = new Tester();

			long connStart = System.currentTimeMillis();
			// args[0] is passed to createSession as the session configuration, the same way as in
			// the other command-line examples.
			Session session = SessionFactory.createSession(args[0]);
			long connEnd = System.currentTimeMillis();
			System.out.println("CONN TIME = " + (connEnd-connStart));
			
			Hashtable tab = new Hashtable();

			tab.put("type", "evt");

			// Subscribes before sending, so its own type evt notifications can be counted.
			session.addRemoteEventListener(listener, tab);

			Hashtable tab2 = new Hashtable();

			
			tab2.put("type", "evt");
			tab2.put("msg", "sdsds");
			

				long sendStart = System.currentTimeMillis();
				for(int i=0; i<10000; i++)
					session.send(tab2);
				long sendEnd = System.currentTimeMillis();
				
				System.out.println("SEND TIME = " + (sendEnd-sendStart));
			
			// Waits 50 seconds for delivery before printing. Events arriving later are not
			// counted.
			Thread.sleep(50000);
			System.out.println(listener.n);
			
		} catch (Exception e) {
			// Catching Exception covers failures from the session calls and the
			// InterruptedException from Thread.sleep.
			Debug.error(e);
		}
	}
}
