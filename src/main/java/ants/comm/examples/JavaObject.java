package ants.comm.examples;

import java.io.Serializable;

/**
 * A named object, as ObjectConsumer receives it.
 */
public class JavaObject implements Serializable {

	private String name;

	public JavaObject(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
