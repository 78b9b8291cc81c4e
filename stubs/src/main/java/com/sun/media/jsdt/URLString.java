/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * the address of a session, jsdt://host:port/type/Session/name.
 */
package com.sun.media.jsdt;

public class URLString {

	final String host;
	final int port;
	final String type;
	final String name;

	private URLString(String host, int port, String type, String name) {
		this.host = host;
		this.port = port;
		this.type = type;
		this.name = name;
	}

	public static URLString createSessionURL(String host, int port, String type, String name) {
		return new URLString(host, port, type, name);
	}

	public String toString() {
		return "jsdt://" + host + ":" + port + "/" + type + "/Session/" + name;
	}
}
