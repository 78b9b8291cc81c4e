/*
 * Wraps a CORBA ResponseHandler so that each reply stream it creates, normal or exception, is
 * returned inside a CorbaOutputStreamWrapper around the delegate's stream.
 */
package com.dorbevel;

import org.omg.CORBA.portable.ResponseHandler;

public class ResponseHandlerWrapper implements ResponseHandler {
    ResponseHandler delegate;

    public ResponseHandlerWrapper(ResponseHandler delegate) {
        super();
        this.delegate = delegate;
    }
    
    public org.omg.CORBA.portable.OutputStream createExceptionReply() {
        org.omg.CORBA.portable.OutputStream os = delegate.createExceptionReply();
        // The cast requires the delegate to return a CORBA 2.3 output stream; any other stream
        // type fails here with ClassCastException.
        return new CorbaOutputStreamWrapper( (org.omg.CORBA_2_3.portable.OutputStream) os );
    }

    public org.omg.CORBA.portable.OutputStream createReply() {
        org.omg.CORBA.portable.OutputStream os = delegate.createReply();
        return new CorbaOutputStreamWrapper( (org.omg.CORBA_2_3.portable.OutputStream) os );
    }
}
