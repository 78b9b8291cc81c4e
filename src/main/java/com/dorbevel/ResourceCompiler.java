package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Declares one compile operation over class names, classes and a classpath, returning a List or
 * throwing CompilationException.
 */
public interface ResourceCompiler {
   public List compile(Set classNames, Collection classes, String unused, String classpath) throws CompilationException;
}
