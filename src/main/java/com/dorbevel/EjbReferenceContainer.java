/*
 * Declares an editable holder of EJB references: add and remove take the reference object,
 * getLocales returns a List, and listeners observe changes.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.EJBReference;

import java.beans.PropertyChangeListener;
import java.util.List;

public interface EjbReferenceContainer
{
	public List getLocales();
	
	public void addEjbReference(EJBReference reference);

	public void removeEjbReference(EJBReference reference);

	public void addChangeListener(PropertyChangeListener l);
	
	
}
