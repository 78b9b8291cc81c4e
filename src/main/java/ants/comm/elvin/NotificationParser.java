package ants.comm.elvin;

import ants.comm.RemoteEventListener;
import ants.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;

import org.elvin.je4.Notification;
import org.elvin.je4.NotificationListener;

/**
 * Hands each notification to the listener as a Hashtable. The "object" attribute that sendObj
 * fills with serialization bytes is turned back into the object.
 */
public class NotificationParser implements NotificationListener {

	private RemoteEventListener listener;

	public NotificationParser(RemoteEventListener listener) {
		this.listener = listener;
	}

	public void notificationReceived(Notification notification) {
		Hashtable env = new Hashtable(notification);
		try {
			if (env.get("object") instanceof byte[]) {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) env.get("object")));
				env.put("object", in.readObject());
			}
			listener.eventArrived(env);
		} catch (IOException e) {
			Debug.error(e);
		} catch (ClassNotFoundException e) {
			Debug.error(e);
		}
	}
}
