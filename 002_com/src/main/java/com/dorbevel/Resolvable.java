/*
 * A Marker subtype that resolves itself against a Resolver and returns an int.
 */
package com.dorbevel;

public interface Resolvable extends Marker
{

    public abstract int resolve(Resolver resolver);
}
