/*
 * Extends the server address configuration with a port lookup.
 */
package com.dorbevel;

public interface JmsContext extends ServerAddressConfig {

	public int getPort();

}
