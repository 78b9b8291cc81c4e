/*
 * Base for one allow-or-deny rule: subclasses say whether an InetAddress matches, and the string
 * and packed-int forms are turned into addresses before delegating to that check. The mode text
 * given to the constructor fixes the allowed flag for the rule's lifetime.
 */
package com.dorbevel;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class AccessRule
{
    public final boolean allowed;

    public abstract boolean matches(InetAddress host);
    
    public boolean matches(String host) 
    {
        try
        {
            // A name that cannot be resolved matches nothing instead of failing the caller.
            return matches(InetAddress.getByName(host));
        }
            catch (UnknownHostException e)
        {
            return false;
        }
    }
    
    public boolean matches(int bitmask)
    {
        try
        {
            return matches(InetAddress.getByName(    ((bitmask >> 24) & 255)+"."
                                                    +((bitmask >> 16) & 255)+"."
                                                    +((bitmask >> 8) & 255)+"."
                                                    +(bitmask & 255)));
        }
            catch (UnknownHostException e)
        {
            return false;
        }
    }
    
    public AccessRule(String mode)
    	throws InstantiationException
    {
        // A null mode means allow; only the exact lowercase words "allow" and "deny" are accepted,
        // and anything else fails construction.
        if (mode != null)
        {
            if (mode.equals("allow"))
                allowed = true;
            else
            if (mode.equals("deny"))
                allowed = false;
            else
                throw new InstantiationException("Illegal mode value: '"+mode+"', legal values are allow and deny.");

        }
        else
            allowed = true;
    }
}
