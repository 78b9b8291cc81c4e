/*
 * A JSPCompilationException for an illegal request-time attribute, always passing -1 as the
 * superclass's third argument.
 */
package com.dorbevel.server.http;

import com.dorbevel.JspPageCompiler;

public class IllegalRequestTimeAttributeException extends JSPCompilationException
{
    public IllegalRequestTimeAttributeException(String message, JspPageCompiler compilation)
    {
        super(message,compilation,-1);
    }
}
