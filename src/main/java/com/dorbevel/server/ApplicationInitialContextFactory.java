/*
 * Resolves the naming context for the calling thread: if its ThreadState has a context container,
 * returns that container's transaction-config naming context; otherwise builds a new default
 * context on each call.
 */
package com.dorbevel.server;

import com.dorbevel.ServerApplicationContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class ApplicationInitialContextFactory implements InitialContextFactory {
	@Override
	public Context getInitialContext(Hashtable environment) throws NamingException {
		ThreadState ts = ThreadState.getCurrentState();

		if (ts != null && ts.getContextContainer() != null) {
			return ts.getContextContainer().getTransactionConfig().getNamingContext();
		} else {
			return createDefaultContext();
		}
	}

	protected Context createDefaultContext() {
		return new ServerApplicationContext();
	}
}
