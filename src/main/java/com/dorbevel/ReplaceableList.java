/*
 * An abstract AbstractList that also carries Replaceable. Subclasses still have to supply get and
 * size.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.Replaceable;

import java.util.AbstractList;

public abstract class ReplaceableList extends AbstractList implements Replaceable
{
}
