/*
 * Empty public class with no fields or methods.
 */
package com.dorbevel;

public class PlaceholderClass
{
}
