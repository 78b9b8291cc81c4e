/*
 * Privileged action that looks up one name in a JNDI Context and returns the bound object, or null
 * when the lookup throws a NamingException.
 */
package com.dorbevel;

import java.security.PrivilegedAction;

import javax.naming.Context;
import javax.naming.NamingException;

class JndiLookupAction implements PrivilegedAction {

	private Context _c;
	private String _name;

	public JndiLookupAction(Context c, String name) {
		_c = c;
		_name = name;
	}

	public Object run() {
		Object result = null;
		try {
			result = _c.lookup(_name);
		} catch (NamingException e) {
		}
		return result;
	}
}
