package com.dorbevel;

import com.dorbevel.compiler.DynamicCompilationException;

/**
 *  Provide support for capturing compilation exceptions
 */
public interface CompilationErrorListener {
    /**
     *  Callback marker method for handling compilation errors
     *
     *@param  exception  captures the exceptions thrown by the compiler during
     *      the compile tasks
     */
    public void onCompilationError(
            DynamicCompilationException exception);
}
