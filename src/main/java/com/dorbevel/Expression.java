/*
 * Marker type with no methods that every parse result is declared as.
 */
package com.dorbevel;

public interface Expression
{
}
