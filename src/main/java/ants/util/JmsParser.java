/*
 * Builds JMS selector text from an attribute table, and copies the same table onto new messages as
 * properties, so a subscriber's selector can match what a publisher sends. Terms and properties
 * follow the table's enumeration order.
 */
package ants.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TopicSession;

/**
 * Turns attribute tables into JMS message selectors and messages. The attributes travel as
 * message properties, where selectors can see them.
 */
public class JmsParser {

	/**
	 * {k1=v1, k2=7} gives k1 = 'v1' AND k2 = 7.
	 */
	public static String getSubs(Hashtable env) {
		StringBuffer subs = new StringBuffer();
		for (Enumeration e = env.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object value = env.get(key);
			// The separator goes only between terms, so an empty table yields an empty selector.
			if (subs.length() > 0)
				subs.append(" AND ");
			subs.append(key).append(" = ");
			if (value instanceof Number)
				subs.append(value);
			else
				subs.append('\'').append(value.toString().replace("'", "''")).append('\'');
		}
		return subs.toString();
	}

	public static Message getMsg(TopicSession session, Hashtable model) throws JMSException {
		return setProperties(session.createMessage(), model);
	}

	public static ObjectMessage getObjMsg(TopicSession session, Hashtable model, Serializable o)
		throws JMSException {
		return (ObjectMessage) setProperties(session.createObjectMessage(o), model);
	}

	private static Message setProperties(Message msg, Hashtable model) throws JMSException {
		for (Enumeration e = model.keys(); e.hasMoreElements();) {
			// Each key is cast to String; a key of any other type throws ClassCastException.
			String key = (String) e.nextElement();
			msg.setObjectProperty(key, model.get(key));
		}
		return msg;
	}
}
