/*
 * A java.security.Identity with the given name that also keeps the EJB context it belongs to.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.EJBContextBase;

import java.security.Identity;

public final class CallerIdentity extends Identity {
    final EJBContextBase outer;

    public CallerIdentity(EJBContextBase outer, String name) {
        super(name);
        this.outer = outer;
    }
}
