/*
 * A remote exception that carries, along with its message, an integer stage given by whoever
 * throws it.
 */
package com.dorbevel.server.rmi;

import java.rmi.RemoteException;

public class RMIConnectionException extends RemoteException {
	
	private int stage;
	
	public RMIConnectionException(String msg, int stage) {
		super(msg);
		this.stage = stage;
	}

	public int getStage() {
		return stage;
	}
}
