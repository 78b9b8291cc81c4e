/*
 * Adds timestamp access to a prefixed context view. The prefix is prepended to each resource name,
 * and the call is forwarded to the wrapped context. When that context does not track timestamps,
 * setting returns false and getting returns 0.
 */
package com.dorbevel;

import java.io.IOException;

import javax.naming.Context;

public class PrefixedLastModifiedContext
    extends PrefixedContext2
    implements LastModifiedAware
{
    public PrefixedLastModifiedContext(Context context, String prefix)
    {
        super(context, prefix);
    }

    public boolean setLastModified2(String resource, long time)
        throws IOException
    {
        if (this.context instanceof LastModifiedAware)
        {
            // concat joins the two strings directly, so any separator has to be part of the
            // prefix: "a/" and "b" give "a/b".
            return ((LastModifiedAware)context).setLastModified2(prefix.concat(resource), time);
        }
        else
        {
            return false;
        }
    }

    public long getLastModified(String resource)
        throws IOException
    {
        if (context instanceof LastModifiedAware)
        {
            return ((LastModifiedAware)context).getLastModified(prefix.concat(resource));
        }
        else
        {
            return 0;
        }
    }
}
