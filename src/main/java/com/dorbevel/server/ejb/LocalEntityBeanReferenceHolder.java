/*
 * Marks an entity reference by its subclass alone, adding no state to the path and key.
 */
package com.dorbevel.server.ejb;

public class LocalEntityBeanReferenceHolder extends EntityBeanReferenceHolder {
    public static final long serialVersionUID = 2676799332747644073L;
}
