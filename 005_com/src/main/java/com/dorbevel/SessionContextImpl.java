/*
 * SessionContext implementation carrying a bean container and session bean state in public fields.
 */
package com.dorbevel;

import javax.ejb.SessionContext;

/**
 * A session bean context.
 *
 */

public class SessionContextImpl
	extends AbstractMarker
	implements SessionContext
{
	public SessionBeanContainer bean;
	public AbstractSessionBean beanState;
}
