/*
 * PrivilegedAction that calls setResolveEnabled(true) on the given EjbObjectInputStream and
 * returns null.
 */
package com.dorbevel;

import java.security.PrivilegedAction;

final class FlagSettingAction
    implements PrivilegedAction
{

    public final Object run()
    {
        owner.setResolveEnabled(true);
        return null;
    }

    FlagSettingAction(EjbObjectInputStream owner)
    {
        this.owner = owner;
    }

    final EjbObjectInputStream owner;
}
