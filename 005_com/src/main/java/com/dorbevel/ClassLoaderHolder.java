/*
 * Holds one class loader in a package-visible, mutable field.
 */
package com.dorbevel;

public class ClassLoaderHolder
{
  ClassLoader classLoader;
}
