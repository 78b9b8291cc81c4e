package com.dorbevel;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Implemented by contexts that can hand out a subcontext for a given name.
 */
public interface SubcontextProvider
{
    /**
     * Looks up a subcontext by name.
     */
    public Context lookupSubcontext(String name)
        throws NamingException;
}
