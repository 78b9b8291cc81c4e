/*
 * Wraps a bound object together with integer flags. A ReferenceResolver held as the binding is
 * resolved lazily when getObject is called.
 */
package com.dorbevel;

import javax.naming.NamingException;

public class RmiBinding
{
    private int type;
    private Object binding;

    public Object getObject()
            throws NamingException
    {
        if ((binding instanceof ReferenceResolver)) {
            // The result replaces the resolver, so later calls return it without resolving again
            // unless it is itself a resolver.
            binding = ((ReferenceResolver) binding).resolve();
        }
        return binding;
    }

    public boolean isEncoded()
    {
        // Only byte-array bindings count as encoded.
        return (binding instanceof byte[]);
    }

    public int getFlags()
    {
        return type;
    }

    public String toString()
    {
        return new StringBuffer().append("[RMI-binding: ").append(binding).append(']').toString();
    }

    public RmiBinding(Object object, int flags)
    {
        binding = object;
        type = flags;
    }
}
