/*
 * Extends the reference parser with a remote-ejb-name element, storing its text in remoteEJBName
 * and passing every other element on to the base class.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import org.w3c.dom.Node;

public class EJBEntityReference extends EJBReference
{

    public EJBEntityReference(Node n, boolean local)
        throws InstantiationException
    {
        super(n, local);
    }

    protected void parseElement(String nodeName, Node node)
        throws InstantiationException
    {
        if(nodeName.equals("remote-ejb-name"))
            setRemoteEJBName(XMLUtils.getStringValue(node));
        else
            super.parseElement(nodeName, node);
    }

    public void setRemoteEJBName(String remoteEJBName)
    {
        this.remoteEJBName = remoteEJBName;
    }

    /**
     * Assigned while the base constructor runs parseElement; because it has no initializer, that
     * value is not reset when this class's own initialization runs afterwards.
     */
    private String remoteEJBName;
}
