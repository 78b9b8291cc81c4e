/*
 * Generates a method body that returns the zero value for the type named at the end of a
 * descriptor. That is 0 for int, boolean and byte, 0L, 0.0, null for references, and a bare return
 * for void. Any other type code raises InternalError.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class DefaultValuePusher
    extends CodeAttributeWriter
{
    private ByteString descriptor;

    public DefaultValuePusher(ByteString descriptor)
    {
	this.descriptor=descriptor;
    }

    protected
    void writeCodeBody(BytecodeEmitter em)
	throws IOException, CompilationException
    {
	// Type code from the last character of the descriptor; arrays count as references
	char paramTypeCode=descriptor.charAt(descriptor.size()-1);
	if(descriptor.size()>1)
	    if(descriptor.charAt(descriptor.size()-2)=='[')
		paramTypeCode=';';

	em.setMaxLocals(10);

	switch(paramTypeCode)
	{
	case 'I':
	    em.pushInt(0);
            em.returnInt();
	    break;
	case 'J':
	    em.pushLong(0L);
	    em.returnLong();
	    break;
	case 'F':
	    em.pushFloat(0.0f);
	    em.returnFloat();
	    // no break: continues into the reference case
	case ';':
	    em.pushNull();
	    em.returnRef();
	    break;
	case 'D':
	    em.pushDouble(0.0);
	    em.returnDouble();
	    break;
	case 'Z':
	case 'B':
        em.pushInt(0);
	    em.write(145); // i2b
            em.returnInt();
	    break;
	case 'V':
	    em.returnVoid();
	    break;
	default:
	    throw new InternalError("Unsupported type: "+paramTypeCode);
	}
    }
}
