/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * a registry runs inside the process that starts it. There, SessionFactory starts the server of a
 * session at the port of its URL when none answers, and that server hosts the session and its
 * channels for the clients of every process on this machine. Only the "socket" type is provided.
 */
package com.sun.media.jsdt;

import java.util.HashSet;
import java.util.Set;

public class RegistryFactory {

	private static final Set types = new HashSet();

	public static synchronized boolean registryExists(String type) {
		return types.contains(type);
	}

	public static synchronized void startRegistry(String type) {
		if (!"socket".equals(type))
			throw new IllegalArgumentException("only the socket type is provided: " + type);
		types.add(type);
	}
}
