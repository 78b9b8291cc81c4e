package com.dorbevel;

import com.dorbevel.server.deployment.SecurityRoleReference;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Registry of security role references. Callers can add or remove references and register a
 * PropertyChangeListener for changes.
 */
public interface SecurityRoleRegistry{

	/**
	Lists security role references
	**/
	public List getSecurityRoleReferences();
	
	/**
	Adds a new security role reference
	@param	reference
		The security role reference to add
	**/
	public void addSecurityRoleReference( SecurityRoleReference reference );
	
	/**
	Removes a security role reference
	@param reference
		The security role reference to remove
	**/
	public void removeSecurityRoleReference( SecurityRoleReference reference );
	
	/**
	Adds a change listener
	@param listener
		The change listener
	**/
	public void addChangeListener( PropertyChangeListener listener );

}
