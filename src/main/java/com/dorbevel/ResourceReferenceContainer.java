/*
 * Declares an editable holder of resource references: add and remove take the reference object,
 * getEjbRefs returns a List, and listeners observe changes.
 */
package com.dorbevel;

import com.dorbevel.server.deployment.ResourceReference;

import java.beans.PropertyChangeListener;
import java.util.List;

public interface ResourceReferenceContainer
{
	public List getEjbRefs();
	
	public void addResourceReference(ResourceReference reference);

	public void removeResourceReference(ResourceReference reference);

	public void addChangeListener(PropertyChangeListener l);
}
