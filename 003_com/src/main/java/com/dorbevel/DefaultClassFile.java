package com.dorbevel;

/**
 * Adds nothing to ClassFile; it keeps the java/lang/Object super class and flags 33.
 */
public class DefaultClassFile extends ClassFile {
}
