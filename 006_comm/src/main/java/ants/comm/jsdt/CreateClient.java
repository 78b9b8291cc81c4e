package ants.comm.jsdt;

import com.sun.media.jsdt.Client;

/**
 * The JSDT client with which ServerRun creates the session and its channels.
 */
public class CreateClient implements Client {

	private String name;

	public CreateClient(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
