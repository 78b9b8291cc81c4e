/*
 * Unchecked exception carrying a message plus a class name, which callers read back through
 * getClassName.
 */
package com.dorbevel.compiler;

public class DynamicCompilationException
  extends RuntimeException {

    private String className;

    public String getClassName() {
        return className;
    }

    public
        DynamicCompilationException(String message,
                               String className) {
        super(message);
        this.className = className;
    }

}
