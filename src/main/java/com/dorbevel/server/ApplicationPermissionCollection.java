/*
 * Keeps granted permissions in a hash set: add stores each one, implies scans them until one
 * implies the requested permission, and elements enumerates the same set.
 */
package com.dorbevel.server;

import com.dorbevel.ApplicationContainer;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ApplicationPermissionCollection extends PermissionCollection {
    /**
     * A HashSet keeps only one of any permissions that are equal.
     */
    public Set permissions = new HashSet();

    public ApplicationPermissionCollection(ApplicationContainer application) {
    }

    public void add(Permission permission) {
        this.permissions.add(permission);
    }

    /**
     * This returns true as soon as any one stored permission implies the argument. An empty
     * collection implies nothing.
     */
    public boolean implies(Permission permission) {
        Iterator iterator = this.permissions.iterator();

        Permission candidate;
        // The loop runs until a candidate implies the argument, and returns false once the
        // iterator runs out.
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            candidate = (Permission)iterator.next();
        } while(!candidate.implies(permission));

        return true;
    }

    public Enumeration elements() {
        // The enumeration reads the live set, so adding during enumeration makes it throw
        // ConcurrentModificationException.
        return Collections.enumeration(this.permissions);
    }
}
