/*
 * Abstract EJB home with a bean name; subclasses report statefulness.
 */
package com.dorbevel;

public abstract class AbstractEJBHome
	implements javax.ejb.EJBHome,
		ContextSource
{
	protected String beanName;

	public abstract boolean isStateful();
}
