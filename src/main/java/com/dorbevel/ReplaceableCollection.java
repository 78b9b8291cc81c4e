package com.dorbevel;

import com.dorbevel.server.rmi.Replaceable;

import java.util.AbstractCollection;

/**
 * A Collection class which supports Replacement when using RMI.
 */
public abstract class ReplaceableCollection
  extends AbstractCollection
  implements Replaceable
{}
