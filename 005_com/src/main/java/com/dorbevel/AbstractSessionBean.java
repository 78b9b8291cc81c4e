package com.dorbevel;

/**
 * The base class for session beans.
 */

public abstract class AbstractSessionBean
	extends AbstractEJBObject
{
	/**
	 * Package-private: only classes in com.dorbevel can read or set these.
	 */
	long id;
	long timestamp;
	protected SessionContextImpl context;
}
