package com.dorbevel;

import java.net.InetAddress;

public class Endpoint {
	public static InetAddress wildcardAddress;

	static {
		try {
			// If this lookup fails, wildcardAddress stays null.
			wildcardAddress = InetAddress.getByName("0.0.0.0");
		} catch (Throwable ignored) {
		}
	}

	private InetAddress address;

	private int port;

	public boolean equals(Object other) {
		if (!(other instanceof Endpoint)) {
			return false;
		} else {
			Endpoint endpoint = (Endpoint) other;

			return endpoint.port == port
				&& (endpoint.address.equals(address) || endpoint.address.equals(wildcardAddress) || address.equals(wildcardAddress));
		}
	}

	public int hashCode() {
		// The hash uses only the port, so endpoints that are equal through the wildcard still hash
		// alike.
		return 100 * port;
	}

	public String toString() {
		return "[" + address.toString() + ":" + port + ']';
	}

	public Endpoint(InetAddress address, int port) {
		super();

		this.address = address;
		this.port = port;
	}
}
