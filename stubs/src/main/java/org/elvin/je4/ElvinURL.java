/*
 * Stand-in for the Elvin client library (org.elvin.je4), written for this project from its
 * callers: the router address, elvin://host:port.
 */
package org.elvin.je4;

import java.net.MalformedURLException;

public class ElvinURL {

	private final String host;
	private final int port;

	public ElvinURL(String url) throws MalformedURLException {
		int colon = url.lastIndexOf(':');
		if (!url.startsWith("elvin://") || colon < 8)
			throw new MalformedURLException("not an elvin://host:port URL: " + url);
		host = url.substring(8, colon);
		try {
			port = Integer.parseInt(url.substring(colon + 1));
		} catch (NumberFormatException e) {
			throw new MalformedURLException("bad port in " + url);
		}
	}

	String getHost() {
		return host;
	}

	int getPort() {
		return port;
	}
}
