/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.dorbevel;

public class BytecodeMarker
{
}
