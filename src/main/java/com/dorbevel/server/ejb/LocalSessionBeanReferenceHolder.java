/*
 * Session reference subclass with no extra state; its type is its only distinguishing mark.
 */
package com.dorbevel.server.ejb;

public class LocalSessionBeanReferenceHolder extends SessionBeanReferenceHolder {
    public static final long serialVersionUID = 2676799332747644073L;
}
