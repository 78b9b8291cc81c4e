/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * connects a client to the session at a URL. Where no server answers at its port and a registry
 * of the URL's type runs in this process, the session server is started here first.
 */
package com.sun.media.jsdt;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import com.sun.media.jsdt.impl.JSDTObject;
import com.sun.media.jsdt.impl.SessionServer;

public class SessionFactory {

	public static Session createSession(Client client, URLString url, boolean autoJoin)
			throws ConnectionException, TimedOutException {
		try {
			Socket socket;
			try {
				socket = connect(url);
			} catch (ConnectException e) {
				if (!RegistryFactory.registryExists(url.type))
					throw e;
				new SessionServer(url.port);
				socket = connect(url);
			}
			return new Session(socket, url.name, client);
		} catch (SocketTimeoutException e) {
			throw new TimedOutException(url + ": " + e.getMessage());
		} catch (IOException e) {
			throw new ConnectionException(url + ": " + e);
		}
	}

	private static Socket connect(URLString url) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(url.host, url.port), (int) JSDTObject.timeoutPeriod);
		return socket;
	}
}
