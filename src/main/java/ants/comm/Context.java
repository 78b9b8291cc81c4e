/*
 * String keys for the environment tables handed to SessionFactory and Session.open; SessionFactory
 * reads the provider class key to pick the implementation.
 */
package ants.comm;

public class Context {

	public static final String PROVIDER_CLASS = "ants.comm.class";

	/**
	 * Same text as the standard JNDI provider URL key; the Elvin session uses its value as the
	 * host part of its connection URL.
	 */
	public static final String PROVIDER_URL = "java.naming.provider.url";
	
	public static final String PROVIDER_PORT = "ants.comm.port";

	public static final String INITIAL_CONTEXT_FACTORY = "java.naming.factory.initial";

	public static final String CONNECTION_FACTORY = "ants.comm.connectionfactory";

	public static final String TOPIC = "ants.comm.topic";

	public static final String CONNECTION_TYPE = "ants.comm.type";

	public static final String SESSION_NAME = "ants.comm.session";

	public static final String CHANNEL_NAME = "ants.comm.channel";

}
