/*
 * Declares no fields, methods or constructors beyond the default one.
 */
package com.dorbevel;

public class EmptyHolder
{
}
