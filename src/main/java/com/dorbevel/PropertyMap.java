/*
 * Declares a string-keyed string property store with lookup, set and remove, names as an iterator
 * or a Set, and change listeners.
 */
package com.dorbevel;

import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Set;

public interface PropertyMap
{
	public String getProperty(String name);

	public void setProperty(String name, String value);

	public Iterator iteratePropertyNames();

	public void removeProperty(String name);

	public void addChangeListener(PropertyChangeListener pcl);
	
	public Set getPropertyNames();
}
