/*
 * A PrivilegedAction that turns on replacement for the stream it was built with, and returns null.
 */
package com.dorbevel;

import java.security.PrivilegedAction;

/**
 * Privileged action to enable replace
 */

final class EnableAction implements PrivilegedAction
{
    final ReplacingObjectOutputStream owner;
    
    EnableAction(ReplacingObjectOutputStream owner)
    {
        this.owner=owner;
    }
    
    public Object run()
    {
        owner.setReplaceEnabled(true);
        return null;
    }
}
