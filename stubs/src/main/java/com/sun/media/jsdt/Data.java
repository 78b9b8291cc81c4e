/*
 * Stand-in for the JSDT library (com.sun.media.jsdt), written for this project from its callers:
 * one serializable object sent on a channel. The priority travels with it; this stand-in
 * delivers in the order sent whatever the priority.
 */
package com.sun.media.jsdt;

import java.io.Serializable;

public class Data implements Serializable {

	private final Serializable object;
	private int priority;

	public Data(Serializable object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
