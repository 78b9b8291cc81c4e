/*
 * Class loader that fetches class bytes for one named source through a ClientConnection and
 * defines them with the CodeSource given at construction. Under standard ClassLoader delegation,
 * findClass runs only after the parent, which must not be null, fails to find the class.
 * Connection failures and missing data both surface as ClassNotFoundException.
 */
package com.dorbevel;

import com.dorbevel.server.administration.RemoteData;

import java.io.IOException;
import java.security.CodeSource;
import java.security.SecureClassLoader;

import javax.naming.NamingException;

public class RemoteClassLoader2 extends SecureClassLoader {
	private String sourceName;
	private ClientConnection repository;
	private ClientConnection remoteRepository;

	private CodeSource codeSource;

	public RemoteClassLoader2(ClassLoader parent, ClientConnection conn,
			String sourceName, CodeSource codeSource) {
		super(parent);
		if (parent == null) {
			throw new NullPointerException("parent was null");
		}
		this.repository = conn;
		this.sourceName = sourceName;
		this.codeSource = codeSource;
	}

	/**
	 * Always -1, and this value is passed to fetchData as the timestamp for every class.
	 */
	public long getTimestamp(String className) {
		return -1L;
	}

	public Class findClass(String classname) throws ClassNotFoundException {
		// Names containing "__Proxy" are refused without contacting the server.
		if (classname.indexOf("__Proxy") >= 0)
			throw new ClassNotFoundException(classname);

		try {
			ClientConnection con = repository;
			// For a remote connection, a private copy is made on first use and kept. Once it
			// exists, it serves every later lookup, and its class loader is reset to the calling
			// thread's context loader on each call.
			if (con.isRemote() || remoteRepository != null)  {
				// keep a private copy of the client connection for this classloader
				if (remoteRepository == null)
					remoteRepository = new ClientConnection(con);
				remoteRepository.setClassLoader(Thread.currentThread()
						.getContextClassLoader());
				con = remoteRepository;
			}
			// The component context for sourceName is looked up on every call; a null RemoteData
			// or null data falls through to ClassNotFoundException.
			RemoteData obj = con.fetchData(con.getServer().getComponentContext(sourceName, null, null,
					false, false), classname,getTimestamp(classname));
			byte[] data = obj == null ? null : obj.getData();
			if (data != null)
				return defineClass(classname, data, 0, data.length, codeSource);
		} catch (IOException e) {
			// class is reported as not found
		} catch (NamingException e) {
			// class is reported as not found
		}

		throw new ClassNotFoundException(classname);
	}

}
