package com.dorbevel;

/*
 Holds a reference to a class loader.
*/
public class ClassLoaderHolder
{
  /**
   * Package-private and mutable. It is null until something assigns it.
   */
  ClassLoader loader;
}
