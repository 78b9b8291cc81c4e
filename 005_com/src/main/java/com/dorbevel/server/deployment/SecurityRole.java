/*
 * Holds one security role by name and description, prints it as a security-role element, and bases
 * equality and hashing on the name alone.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.AddressFilterList;
import com.dorbevel.TextPageWriter;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.List;

/**
 * Name and description of one security role.
 */
public class SecurityRole extends AbstractDescribable implements TextPageWriter {
	protected List users;
	protected List groups;
	
  	protected boolean impliesAll;
	
	protected AddressFilterList accessRegion;
  
	
	public SecurityRole(String name) {
		// Rejecting a null name here lets hashCode and equals call getName without their own null
		// checks.
		if (name==null) throw new InternalError("name was null");
		setName(name);
	}
	
	public void writeTo(PrintWriter out, String indent) {
		out.println(indent+"<security-role>");
		
		// The description is written before the role name and only when present.
		if (getDescription()!=null)
			out.println(indent+"\t<description>"+
				XMLUtils.escapeXml(getDescription())+"</description>");
				
			if (getName()!=null)
				out.println(indent+"\t<role-name>"+
					XMLUtils.escapeXml(getName())+"</role-name>");
		
		out.println(indent+"</security-role>");
		
	}
	
	public String toString() {
		return "[Security role: "+getName()+"]";
	}
	
  	public int hashCode() {
    	return getName().hashCode();
  	}
  	
  	/**
  	 * Two roles with the same name are equal whatever their descriptions, consistent with
  	 * hashCode; null and objects of other types are never equal.
  	 */
  	public boolean equals(Object other) {
		if (other instanceof SecurityRole)
			if(getName().equals(((SecurityRole)other).getName()))
				return true;
		
		return false;
  	}
	
}
