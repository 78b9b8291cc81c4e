package ants.comm.tests;

/**
 * The object that SimpleTest sends. It is an examples.JavaObject, so that ObjectConsumer can
 * receive it too.
 */
public class JavaObject extends ants.comm.examples.JavaObject {

	public JavaObject(String name) {
		super(name);
	}
}
