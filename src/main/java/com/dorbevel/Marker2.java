/*
 * Declares no members; ClientApplication keeps one as its fallback field.
 */
package com.dorbevel;

public abstract interface Marker2
{
}
