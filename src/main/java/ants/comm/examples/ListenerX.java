package ants.comm.examples;

import ants.comm.RemoteEventListener;

import java.util.Hashtable;

/**
 * The listener of GenericObjectConsumer for the "terrance" events; it prints the object they carry.
 */
public class ListenerX implements RemoteEventListener {

	public void eventArrived(Hashtable env) {
		System.out.println("Terrance event !!!  " + env.get("object"));
	}
}
