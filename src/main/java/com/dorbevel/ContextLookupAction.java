/*
 * Looks up one name in a naming Context as a PrivilegedAction, returning null instead of throwing
 * when the lookup raises NamingException.
 */
package com.dorbevel;

import java.security.PrivilegedAction;

import javax.naming.Context;
import javax.naming.NamingException;

class ContextLookupAction
    implements PrivilegedAction
{

    public Object run()
    {
        try
        {
            return context.lookup(name);
        }
        catch(NamingException e)
        {
            return null;
        }
    }

    public ContextLookupAction(Context context, String name)
    {
        this.context = context;
        this.name = name;
    }

    private Context context;
    private String name;
}
