package com.dorbevel.server.rmi;

/**
 * A named permission with no actions; name matching follows BasicPermission rules.
 */
public class RMIPermission extends java.security.BasicPermission
{
    /**
     * Creates a new RMIPermission object according to the appropriate
     * permission name.
     *
     * @param name the name/target of the permission
     */
    public RMIPermission(String name)
    {
        super(name);

        if (name == null)
            throw new NullPointerException("name was null");
    }    
}
