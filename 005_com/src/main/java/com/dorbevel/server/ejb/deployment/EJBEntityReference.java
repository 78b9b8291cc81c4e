/*
 * An EJBReference subtype that writeTo renders as an ejb-entity-ref element.
 */
package com.dorbevel.server.ejb.deployment;

public class EJBEntityReference extends EJBReference {
    private String remoteEJBName;
}
