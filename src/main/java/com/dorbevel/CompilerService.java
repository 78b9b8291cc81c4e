/*
 * Declares a compiler that turns a list of sources, with a map of classes, into either a returned
 * collection or files written to a destination with a given encoding.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CompilerService
{
    public boolean isReusable();

    public Collection compileToCollection(List sources, Map classes)
            throws InstantiationException, CompilationException;

    public void compileToFile(List sources, String dest, String encoding, Map classes)
            throws InstantiationException, CompilationException;

    public boolean isCompilable();
}
