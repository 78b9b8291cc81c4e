package ants.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Converts between attribute tables and the selector text of the JSDT session, "k1 = v1 AND
 * k2 = v2", which matches the events that hold every one of those values.
 */
public class JSDTParser {

	public static String getSubs(Hashtable env) {
		StringBuffer subs = new StringBuffer();
		for (Enumeration e = env.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (subs.length() > 0)
				subs.append(" AND ");
			subs.append(key).append(" = ").append(env.get(key));
		}
		return subs.toString();
	}

	/**
	 * Only equality terms can be matched here: a term without "=", such as num > 7, is refused.
	 */
	public static Hashtable getEvt(String sel) {
		Hashtable evt = new Hashtable();
		String[] terms = sel.split(" AND ");
		for (int i = 0; i < terms.length; i++) {
			int eq = terms[i].indexOf('=');
			if (eq <= 0)
				throw new IllegalArgumentException("not a k = v term: " + terms[i]);
			evt.put(terms[i].substring(0, eq).trim(), terms[i].substring(eq + 1).trim());
		}
		return evt;
	}
}
