/*
 * Abstract subtype of ConfigNode that adds no members of its own.
 */
package com.dorbevel;

public abstract class AbstractElement
    extends ConfigNode
{
}
