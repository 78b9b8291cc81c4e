/*
 * Subtype of EJBHomeReferenceHolder that adds no fields, so only its class tells it apart.
 */
package com.dorbevel.server.ejb;

public class LocalEJBHomeReferenceHolder extends EJBHomeReferenceHolder {
}
