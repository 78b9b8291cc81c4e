package ants.util;

import java.util.Enumeration;
import java.util.Hashtable;

import org.elvin.je4.Notification;

/**
 * Turns attribute tables into Elvin subscription expressions and notifications.
 */
public class ElvinParser {

	/**
	 * {k1=v1, k2=7} gives k1 == "v1" && k2 == 7: every attribute must be present with that value.
	 * Numbers stay numbers; any other value is compared as its text.
	 */
	public static String getSubs(Hashtable env) {
		StringBuffer subs = new StringBuffer();
		for (Enumeration e = env.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object value = env.get(key);
			if (subs.length() > 0)
				subs.append(" && ");
			subs.append(key).append(" == ");
			if (value instanceof Number)
				subs.append(value);
			else
				subs.append('"').append(value.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return subs.toString();
	}

	public static Notification getNotif(Hashtable attributes) {
		Notification not = new Notification();
		not.putAll(attributes);
		return not;
	}
}
