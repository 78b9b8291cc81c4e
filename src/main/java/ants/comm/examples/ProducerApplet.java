/*
 * Applet that, on init, loads session properties from a URL, sends 10000 identical notifications,
 * prints the elapsed milliseconds and closes the session.
 */
package ants.comm.examples;

import ants.comm.Session;
import ants.comm.SessionException;
import ants.comm.SessionFactory;
import ants.util.Debug;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class ProducerApplet extends Applet {

	public void init() {
		try {
			String env = this.getParameter("ENVIRONMENT");
			// ENVIRONMENT names a properties file under the codebase URL (setting ants.comm.codebase).
			URL url = new URL(System.getProperty("ants.comm.codebase", "http://127.0.0.1:8080/")+env);
			// The parameter value is appended straight after the codebase, and the default
			// codebase ends in a slash, so the parameter needs no leading slash.
			Session session = SessionFactory.createSession(url);

			Hashtable env2 = new Hashtable();

			env2.put("type", "evt");
			env2.put("msg", "sdsds");
			
				long sendStart = System.currentTimeMillis();
				// The timing covers only the send calls, not the session creation.
				for(int i=0; i<10000; i++)
					session.send(env2);
				long sendEnd = System.currentTimeMillis();
				
				System.out.println("SEND TIME = " + (sendEnd-sendStart));
			
			session.close();
		
		} catch(SessionException e) {
			ants.util.Debug.error(e.getException());
		} catch (MalformedURLException e) {
			ants.util.Debug.error(e);
		}
	}
}
