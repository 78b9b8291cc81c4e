package ants.comm.jms;

import ants.comm.RemoteEventListener;
import ants.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * Hands each message to the listener as a Hashtable of its properties, with the object of an
 * ObjectMessage under "object".
 */
public class NotificationParser implements MessageListener {

	private RemoteEventListener listener;

	public NotificationParser(RemoteEventListener listener) {
		this.listener = listener;
	}

	public void onMessage(Message msg) {
		try {
			Hashtable env = new Hashtable();
			for (Enumeration e = msg.getPropertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				env.put(key, msg.getObjectProperty(key));
			}
			if (msg instanceof ObjectMessage)
				env.put("object", ((ObjectMessage) msg).getObject());
			listener.eventArrived(env);
		} catch (JMSException e) {
			Debug.error(e);
		}
	}
}
