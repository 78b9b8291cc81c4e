/*
 * An abstract AbstractMap that also carries Replaceable and Marker. Subclasses still have to
 * supply entrySet.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.Replaceable;

import java.util.AbstractMap;

public abstract class ReplaceableMap extends AbstractMap implements Replaceable, Marker
{
}
