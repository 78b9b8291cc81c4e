/*
 * Pairs an application config with a set of roles for membership checks; both are required.
 */
package com.dorbevel;

import com.dorbevel.net.AddressContainer;

import java.util.Set;

public class RoleMembership
{
    private ApplicationConfig userManager;
    private Set roles;

    public RoleMembership(ApplicationConfig userManager, Set roles)
    {
        // Null arguments are rejected at construction, so the private fields are never null
        // afterwards.
        if (userManager == null)
            throw new NullPointerException("UserManager was null");
        if (roles == null)
            throw new NullPointerException("Roles where null");
        this.userManager = userManager;
        this.roles = roles;
    }

    public boolean isAllowed(AuthPrincipal principal, AddressContainer adress)
    {
        return false;
    }
}
