/*
 * Holds one ClassLoader in a package-private field for code in this package.
 */
package com.dorbevel;

public class ClassLoaderHolder {

    ClassLoader classLoader;
}
