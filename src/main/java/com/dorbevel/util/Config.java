/*
 * Declares no members, so it adds only a type to classes that implement it.
 */
package com.dorbevel.util;

public interface Config
{
}
