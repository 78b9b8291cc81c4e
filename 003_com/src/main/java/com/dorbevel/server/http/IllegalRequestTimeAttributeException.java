package com.dorbevel.server.http;

import com.dorbevel.JSPCompiler;

public class IllegalRequestTimeAttributeException extends JSPCompilationException
{
    public IllegalRequestTimeAttributeException(String message, JSPCompiler compilation)
    {
        // Position -1 means no location in the page is given.
        super(message,compilation,-1);
    }
}
