/*
 * EJB reference read from XML that also records a remote-ejb-name subtag; every other subtag is
 * handled by the EjbRef superclass.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import org.w3c.dom.Node;

public class RemoteEjbNameRef extends EjbRef
{
	private String remoteEjbName;

	public RemoteEjbNameRef (Node node, boolean isFlat) throws InstantiationException
	{
		super (node, isFlat);
	}


	public void setRemoteEjbName (String remoteEjbName)
	{
		this.remoteEjbName = remoteEjbName;
	}


	protected void readSubtag (String tag, Node node) throws InstantiationException
	{
		if (tag.equals ("remote-ejb-name"))
			setRemoteEjbName (XMLUtils.getStringValue (node));
		else
			super.readSubtag (tag, node);
	}


}
