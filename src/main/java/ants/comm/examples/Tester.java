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

			long l = System.currentTimeMillis();
			Session session = SessionFactory.createSession(args[0]);
			long l1 = System.currentTimeMillis();
			System.out.println("CONN TIME = " + (l1-l));
			
			Hashtable tab = new Hashtable();

			tab.put("type", "evt");

			// Subscribes before sending, so its own type evt notifications can be counted.
			session.addRemoteEventListener(listener, tab);

			Hashtable tab2 = new Hashtable();

			
			tab2.put("type", "evt");
			tab2.put("msg", "sdsds");
			

				long l1b = System.currentTimeMillis();
				for(int i=0; i<10000; i++)
					session.send(tab2);
				long l2 = System.currentTimeMillis();
				
				System.out.println("SEND TIME = " + (l2-l1b));
			
			// Waits 50 seconds for delivery before printing. Events arriving later are not
			// counted.
			Thread.sleep(50000);
			System.out.println(listener.n);
			
		} catch (Exception e) {
			Debug.error(e);
		}
	}
}
