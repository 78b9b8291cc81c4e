/*
 * A principal that stands for one deployment SecurityRole and takes its name from that role.
 */
package com.dorbevel;

import com.dorbevel.server.deployment.SecurityRole;

/**
 * A role principal
 * 
 * @see AuthPrincipal
 */

public class SecurityRolePrincipal implements AuthPrincipal
{
    private SecurityRole role;

    public SecurityRolePrincipal(SecurityRole role)
    {
        this.role=role;
    }

    public String getName()
    {
        // Read from the role on every call rather than cached, so it always reflects the role's
        // current name.
        return role.getName();
    }

    public String toString()
    {
        return "[role principal "+role.getName()+"]";
    }

    
}
