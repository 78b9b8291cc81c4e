/*
 * An abstract AbstractSet that also carries Replaceable. Subclasses still have to supply iterator
 * and size.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.Replaceable;

import java.util.AbstractSet;

public abstract class ReplaceableSet extends AbstractSet implements Replaceable
{
}
