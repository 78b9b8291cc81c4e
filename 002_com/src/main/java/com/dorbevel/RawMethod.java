/*
 * Describes a method read from raw class data as a compile-time expression and resolves its types
 * lazily from the stored MethodInfo. Parameter and return types come from parsing the JVM method
 * descriptor in parseSignature, and exception types come from the method's exceptions list via
 * JavaResolver.findClass. Each result is cached in a field on first request and reused afterwards.
 * getType gives the declaring class, while the return type comes from evaluateType.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Modifier;

public class RawMethod implements CompileExpression
{
    public CompileType getType ()
    {
        return declaringClass;
    }

    /** 
     * Returns the resolved types of the exceptions this method declares.
     */
    public CompileType[] getOperands () throws CompilationException
    {
        // Resolved once; a method with no exceptions caches JavaResolver.EMPTY_TYPES, so the list
        // is not rebuilt.
        if (exceptionTypes == null)
        {
            
            if (methodInfo.exceptions != null && methodInfo.exceptions.length > 0)
            {
                exceptionTypes = new CompileType[methodInfo.exceptions.length];
                                    
                for (int i = 0; i < exceptionTypes.length; ++i)
                {
                    // Entries are internal names and are converted to dotted form before the
                    // lookup; a class that cannot be found stops with a CompilationException that
                    // names it.
                    exceptionTypes[i] = JavaResolver.findClass (declaringClass.loader, declaringClass.toDotName (methodInfo.exceptions[i]), true);
                    
                    if (exceptionTypes[i] == null) throw new CompilationException ("Exception type '"+declaringClass.toDotName (methodInfo.exceptions[i])+"' not found");
                }
            }
            else
                exceptionTypes = JavaResolver.EMPTY_TYPES;
        }
                        
        return exceptionTypes;
    }

    public String toString ()
    {
        // Before the signature has been parsed, the raw descriptor is shown in place of the
        // formatted argument list.
        return "Raw method "+declaringClass+"."+methodInfo.name+"("+(parameterTypes == null ? methodInfo.descriptor.toString () : JavaResolver.formatArguments (new ArgumentList (parameterTypes)))+")";
    }

    public RawMethod (RawClass declaringClass, MethodInfo methodInfo)
    {
        this.declaringClass = declaringClass;
        this.methodInfo = methodInfo;
    }

    protected void parseSignature () throws CompilationException
    {
        ByteString signature = methodInfo.descriptor;
        
        byte[] sig = signature.data;
        
        // Skips the opening '(' of a descriptor such as (I[Ljava/lang/String;J)V.
        int pos = signature.offset+1;
        int end = signature.offset+signature.length;
        
        int ptCount = 0;

        // first pass: count the parameters
        while (pos < end)
        {
            char c = (char)sig[pos++];
            
            if (c == ')')
            {
                // Stops at ')' so that the return type is not counted.
                pos = end;
                break;
            }
            else if (c == 'L')
            {
                while (pos < end) if (sig[pos++] == ';') break;
                ++ptCount;
            }            
            else if (c != '[')
                ++ptCount;
        }
        
        parameterTypes = new CompileType[ptCount];
        
        int pos2 = signature.offset+1;
        
        
        int arrayOf = 0;
        int i = 0;
        
        // second pass: resolve parameter types, then the return type
        try {
        while (pos2 < end)
        {
            char c = (char)sig[pos2++];
            
            switch (c)
            {
                case ')':
                {
                    // Everything after ')' is resolved as a single return descriptor, for example
                    // V or Ljava/lang/Object;. The method returns here, after every parameter slot
                    // has been filled.
                    returnType = JavaResolver.resolveDescriptor (declaringClass.loader, new ByteString (sig, pos2, end-pos2));
            
                    return;
                }
                
                case '[':
                {
                    // Dimensions accumulate until the element type is read; the check at the
                    // bottom of the loop then wraps that type.
                    ++arrayOf; break;
                }
                
                case 'Z': parameterTypes[i++] = JavaResolver.booleanType; break;
                case 'I': parameterTypes[i++] = JavaResolver.intType; break;
                case 'J': parameterTypes[i++] = JavaResolver.longType; break;
                case 'D': parameterTypes[i++] = JavaResolver.doubleType; break;
                case 'F': parameterTypes[i++] = JavaResolver.floatType; break;
                case 'S': parameterTypes[i++] = JavaResolver.shortType; break;
                case 'B': parameterTypes[i++] = JavaResolver.byteType; break;
                case 'C': parameterTypes[i++] = JavaResolver.charType; break;
                case 'V': parameterTypes[i++] = JavaResolver.voidType; break;
                case 'L':
                {
                    // Steps back onto the 'L', so classDesc covers the whole L...; descriptor.
                    int startPos = pos2-1;
                    while (pos2 < end)
                        if (sig[pos2++] == ';') break;
                        
                    ByteString classDesc = new ByteString (sig, startPos, pos2-startPos);

                    parameterTypes[i] = JavaResolver.resolveDescriptor (declaringClass.loader, classDesc);
                                        
                    // The +1 and -2 drop the 'L' and the ';', so the message shows only the class
                    // name.
                    if (parameterTypes[i] == null) throw new CompilationException ("Class '"+declaringClass.toDotName (new ByteString (sig, startPos+1, pos2-startPos-2))+"' not found");
                    ++i;
                    break;
                }
                
                default:
                    // Any other byte here means the descriptor is malformed.
                    throw new InternalError();
            }
            // For [[I, two '[' raise arrayOf to 2, then 'I' stores intType, which this turns into
            // a two-dimensional int array type before arrayOf is reset.
            if (arrayOf > 0 && c != '[')
            {
                parameterTypes[i-1] = parameterTypes[i-1].getArrayOf (arrayOf);
                arrayOf = 0;
            }
        }
        } catch (Throwable t) { throw t; }
    }

    public CompileType[] getParameterTypes () throws CompilationException
    {
        // A single parse fills both parameterTypes and returnType.
        if (parameterTypes == null)
            parseSignature();

        if (parameterTypes == null) throw new InternalError();
            
        return parameterTypes;
    }

    public ByteString getSignature ()
    {
        return methodInfo.name;
    }
    
    public int getDimensions ()
    {
        return methodInfo.getAccessFlags();
    }

    public boolean isStatic ()
    {
        return (methodInfo.name.data[methodInfo.name.offset] == '<' && (methodInfo.getAccessFlags() & Modifier.STATIC) == 0);
    }

    public CompileType evaluateType () throws CompilationException
    {
        // A null returnType means the signature has not been parsed yet.
        if (returnType == null)
            parseSignature();
        
        return returnType;
    }
        
    /**
     * The three type fields stay null until their getters first resolve them.
     */
    MethodInfo methodInfo;
    RawClass declaringClass;
    CompileType[] parameterTypes;
    CompileType returnType;
    CompileType[] exceptionTypes;
}
