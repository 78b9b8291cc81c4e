package com.dorbevel;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Registry of application names, with add, remove and change-listener registration.
 */
public interface ApplicationNameRegistry{

	/**
	Lists names
	**/
	public List listNames();
	
	/**
	Adds a new name
	@param name
		The name to add
	**/
	public void addName( String name );
	
	/**
	Removes a name
	@param name
		The name to remove
	**/
	public void removeName( String name );
	
	/**
	Adds a change listener
	@param listener
		The change listener
	**/
	public void addChangeListener( PropertyChangeListener listener );

}
