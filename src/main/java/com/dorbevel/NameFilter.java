/*
 * Decides for a name whether it is accepted.
 */
package com.dorbevel;

public interface NameFilter
{

    boolean accepts(String name);
}
