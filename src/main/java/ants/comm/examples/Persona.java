package ants.comm.examples;

import java.io.Serializable;

/**
 * A person, as GenericObjectConsumer receives it; edad is the age.
 */
public class Persona implements Serializable {

	public int edad;
}
