/*
 * Mutable pair linking a class node to one of its methods.
 */
package com.dorbevel;

public class ClassMethodRef {
    public ClassNode classNode;
    public MethodInfo method;
}
