/*
 * Walks a set of names in iteration order and turns each into a naming Binding whose object is
 * looked up, at the moment next is called, in the bindings map of the given FlatNamingContext;
 * close does nothing.
 */
package com.dorbevel;

import java.util.Iterator;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

class BindingEnumeration2 implements NamingEnumeration {
	Iterator names;
	final FlatNamingContext context;

	public boolean hasMoreElements() {
		return this.names.hasNext();
	}

	public boolean hasMore() throws NamingException {
		return hasMoreElements();
	}

	public Object nextElement() {
		String key = (String)this.names.next();
		return new Binding(key, FlatNamingContext.getBindings(this.context).get(key));
	}

	public Object next() throws NamingException {
		return nextElement();
	}

	public void close() {}

	BindingEnumeration2(FlatNamingContext context, Set names) {
		this.context = context;
		this.names = names.iterator();
	}
}
