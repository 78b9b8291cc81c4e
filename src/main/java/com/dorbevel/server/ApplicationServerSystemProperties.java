/*
 * Properties subclass that answers "java.class.path" per thread: getProperty asks the current
 * thread's context container for its classpath, using a WebAppContext's own classpath first, and
 * get routes that key through getProperty. Other keys, no container, or a failed lookup fall back
 * to the stored value, which getRawProperty always returns.
 */
package com.dorbevel.server;

import com.dorbevel.WebAppContext;

import java.util.Properties;

import javax.naming.NamingException;

public class ApplicationServerSystemProperties extends Properties {
	@Override
	public Object get(Object key) {
		if (key.equals("java.class.path")) {
			return getProperty((String) key);
		}

		return super.get(key);
	}

	@Override
	public String getProperty(String key) {
		if (key.equals("java.class.path")) {
			ThreadState ts = ThreadState.getCurrentState();

			ContextContainer container = ts.getContextContainer();

			try {
				if (container != null) {
					if (container instanceof WebAppContext) {
						return ((WebAppContext) container).getClasspath();
					}
					return container.getTransactionConfig().getClassPath();
				}
			} catch (InstantiationException e) {
			} catch (NamingException e) {
			}
		}

		return super.getProperty(key);
	}

	public String getRawProperty(String key) {
		return super.getProperty(key);
	}
}
