/*
 * Wraps a single call that turns on replacement in a ReplacingObjectOutputStream as a
 * PrivilegedAction; run always returns null.
 */
package com.dorbevel;

import java.security.PrivilegedAction;

final
class PrivilegedEnabler implements PrivilegedAction
{
    public final Object run()
    {
        target.setReplaceEnabled(true);
        return null;
    }
    
    final ReplacingObjectOutputStream target;
    
    PrivilegedEnabler(ReplacingObjectOutputStream target) {
        this.target = target;
    }
}
