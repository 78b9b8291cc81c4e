/*
 * Declares an editable holder of environment entries: adding takes an entry, removing takes a
 * position index, getTagLibs returns a List, and listeners observe changes.
 */
package com.dorbevel;

import com.dorbevel.server.deployment.EnvironmentEntry;

import java.beans.PropertyChangeListener;
import java.util.List;

public interface EnvironmentEntryContainer
{
	public List getTagLibs();
	
	public void addEnvironmentEntry(EnvironmentEntry entry);

	public void removeEnvironmentEntry(int index);

	public void addChangeListener(PropertyChangeListener l);
}
