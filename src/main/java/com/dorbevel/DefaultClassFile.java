package com.dorbevel;

/**
 * The class node that a codec reads when asked for nodes; it adds nothing to ClassNode and keeps
 * the java/lang/Object super class and flags 33.
 */
public class DefaultClassFile extends ClassNode {
}
