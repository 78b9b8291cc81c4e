/*
 * Reads a reference that adds a remote-ejb-name subtag, storing that tag's text in remoteEJBName.
 * parseSubtag passes every other subtag to the parent's handler, and the constructor passes the
 * node and the local flag to the parent.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import org.w3c.dom.Node;

public class EJBEntityReference extends EJBReference {
    private String remoteEJBName;

    protected void parseSubtag(String s, Node n)
            throws InstantiationException {

        if (s.equals("remote-ejb-name")) {
            setRemoteEjbName(XMLUtils.getStringValue(n));
        }
        else {
            super.parseSubtag(s, n);
        }
    }

    public void setRemoteEjbName(String remoteEjbName) {
        this.remoteEJBName = remoteEjbName;
    }

    public EJBEntityReference(Node ejbReference, boolean local) throws InstantiationException {
        super(ejbReference,local);
    }
    
}
