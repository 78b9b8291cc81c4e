/*
 * Answers role checks against a primary or a fallback role store. Each store maps role names
 * through a PrefixMap to either a SecurityRole or a RoleMembership.
 */
package com.dorbevel;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.server.deployment.SecurityRole;

import java.util.HashSet;

/**
 * The <code>SecurityChecker</code> determines role membership
 * based on the configured role stores.
 *
 */
public class SecurityChecker
{
    private ApplicationConfig userManager;
    private PrefixMap roleStore;
    private PrefixMap fallbackRoleStore;

    /*
     * Determine if user is member of role.
     */
    public boolean isInPrimaryRole(String role, AuthPrincipal user, AddressContainer hostAdress)
    {
        return checkRole(roleStore, role, user, hostAdress);
    }

    public boolean isInSecondaryRole(String role, AuthPrincipal user, AddressContainer hostAddress)
    {
        return checkRole(fallbackRoleStore, role, user, hostAddress);
    }

    /**
     * An unknown role is denied. A SecurityRole entry is wrapped in a single-role RoleMembership
     * and written back under the matching key prefix, so the next check under that prefix takes
     * the RoleMembership branch directly. Any other value must be a RoleMembership, or the cast
     * fails.
     */
    public boolean checkRole(PrefixMap store, String role, AuthPrincipal user, AddressContainer hostAddress)
    {
        /*
         * Check for permission.
         */
        Object value = store.get(role);
        if (value == null)
            return false;
        else if (value instanceof SecurityRole)
        {
            /*
             * Convert to more efficient form for future references.
             */
            HashSet roles = new HashSet();
            roles.add((SecurityRole) value);
            RoleMembership membership = new RoleMembership(userManager, roles);
            store.put(store.findKeyPrefix(role), membership);
            return membership.isAllowed(user, hostAddress);
        }
        else
            return ((RoleMembership) value).isAllowed(user, hostAddress);
    }

}
