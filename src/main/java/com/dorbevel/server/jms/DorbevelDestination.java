/*
 * Base for the JMS destinations here, giving each a numeric type code and a name.
 */
package com.dorbevel.server.jms;

import javax.jms.Destination;

public abstract class DorbevelDestination implements Destination
{
	public abstract int getDestinationType();

	public abstract String getDestinationName();
}
