package ants.comm.jsdt;

import com.sun.media.jsdt.Client;

/**
 * The JSDT client of a Session, known by the name it is given.
 */
public class JSDTClient implements Client {

	private String name;

	public JSDTClient(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
