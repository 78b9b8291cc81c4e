/*
 * Applet that builds a session from a properties file located under an HTTP codebase, subscribes
 * itself to notifications whose type is evt, and counts them in n. init sets up the session and
 * destroy closes it.
 */
package ants.comm.examples;

import ants.comm.RemoteEventListener;
import ants.comm.Session;
import ants.comm.SessionException;
import ants.comm.SessionFactory;
import ants.util.Debug;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class ConsumerApplet extends Applet implements RemoteEventListener {

	public int n = 0;

	/**
	 * Stays null if init fails before createSession returns, which is why destroy checks it before
	 * closing.
	 */
	private Session session;

	/**
	 * Counts events up to 9998. After that, each further event prints instead of counting.
	 */
	public void eventArrived(Hashtable attr) {
		if(n>=9998) {
			System.out.println("SI!!!");
		} else {
			n++;
		}
	}

	public void init() {
		try {
			String env = this.getParameter("ENVIRONMENT");
			// ENVIRONMENT names a properties file under the codebase URL (setting ants.comm.codebase).
			URL url = new URL(System.getProperty("ants.comm.codebase", "http://127.0.0.1:8080/")+env);

			session = SessionFactory.createSession(url);

			Hashtable tab = new Hashtable();

			tab.put("type", "evt");
			session.addRemoteEventListener(this, tab);
		} catch (SessionException e) {
			// Logs the exception held inside the SessionException rather than the wrapper itself.
			Debug.error(e.getException());
		} catch (MalformedURLException e) {
			Debug.error(e);
		}
	}

	public void destroy() {
		try {
			if(session != null)
				session.close();
		} catch (SessionException e) {
			Debug.error(e.getException());
		}
	}
}
