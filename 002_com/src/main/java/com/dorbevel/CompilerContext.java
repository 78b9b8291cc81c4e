/*
 * Carries the mutable state shared by one compilation: a source scanner bound to this context,
 * class-file codecs, and several pools of reusable objects. Each pool is a stack kept in a fixed
 * array with a size counter. A borrow pops the top entry or creates a new object, and a release
 * pushes while capacity remains, otherwise dropping the object to the garbage collector. Small
 * byte strings are carved out of a shared 16384-byte buffer, and method descriptors are memoized
 * in a 32-slot ring. Nothing here is synchronized.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.GetFieldExpression;
import com.dorbevel.compiler.java.JavaByteString;
import com.dorbevel.util.ByteString;

public class CompilerContext
{
    public SourceScanner      scanner          = new SourceScanner(this);
    public MethodCandidates   pool             = new MethodCandidates();
    /**
     * Holds at most four spare OffsetList objects; pooledStateCount counts the filled slots from
     * index 0 upward.
     */
    public OffsetList[]       pooledStates     = new OffsetList[4];
    public int                pooledStateCount;
    public ByteString         emptyString      = new ByteString();
    public ByteString         emptyBytes       = new ByteString();
    public ByteString         emptyName        = new ByteString();

    public BracketedRange     bracketedRange   = new BracketedRange();
    public ClassFileCodec     primaryCodec     = new ClassFileCodec();
    public ClassFile          classFile        = new ClassFile();
    public ClassFileCodec     secondaryCodec   = new ClassFileCodec();
    
    public ByteString[]       stringPool        = new ByteString[800];
    public int                stringPoolSize;
    
    public GetFieldExpression[] fieldExprPool   = new GetFieldExpression[1000];
    public int                fieldExprPoolSize;

    public StatementBlock[]   scanStatePool = new StatementBlock[1000];
    public int                scanStatePoolSize;
    public CompileExpression[] expressions;
    public ArgumentList       arguments;
    private CompileType[][]     signatureArgs      = new CompileType[32][];
    private CompileType[]     signatureReturns   = new CompileType[32];
    private ByteString[]      signatureStrings   = new ByteString[32];
    private int               signatureCursor;
    public byte[]             byteBuffer     = new byte[16384];
    public int                byteBufferOffset;
    
    public OffsetList borrowState()
    {
        if (pooledStateCount > 0)
        {
            return pooledStates[--pooledStateCount];
        }

        return new OffsetList();
    }
    
    public void returnState(OffsetList currentState)
    {
        // Cleared before pooling so the next borrower starts with an empty list; the clear happens
        // even when the pool is full and the list is dropped.
        currentState.offsetCount = 0;
        
        if (pooledStateCount < 4)
        {
            pooledStates[pooledStateCount++] = currentState;
        }
    }
    
    public void releaseString(ByteString name)
    {
        // Only JavaByteString instances carry a released flag; it is set here and cleared by
        // newByteString, so releasing the same instance twice without reusing it in between throws
        // InternalError.
        if (stringPoolSize < 800)
        {
            stringPool[stringPoolSize++] = name;
        }
        
        if (name instanceof JavaByteString)
        {
            if (((JavaByteString)name).released)
            {
                throw new InternalError("duplicate release");
            }
            
            ((JavaByteString)name).released = true;
        }
    }
    
    public ByteString newByteString(byte[] data, int offset, int length)
    {
        // Reuses the most recently released string when one is pooled, repointing it at the given
        // bytes without copying them; the result is a view, so later writes to data show through
        // it.
        ByteString result = stringPoolSize > 0 ? stringPool[--stringPoolSize] : new JavaByteString();
        
        result.data   = data;
        result.offset = offset;
        result.length = length;

        if (result instanceof JavaByteString)
        {
            ((JavaByteString)result).released = false;
        }
        
        return result;
    }
    
    public ByteString allocateByteString(int size)
    {
        // Requests of 16384 bytes or more get their own array and leave the shared buffer
        // untouched.
        if (size >= 16384)
        {
            return newByteString(new byte[size], 0, size);
        }
        
        // When the remainder cannot hold the request, a fresh buffer replaces the old one instead
        // of growing it, and strings already handed out keep referring to the old array. Example:
        // at offset 16000 a request for 500 exceeds the 384 bytes left, so the result starts at 0
        // of a new buffer and the offset becomes 500.
        if (size > byteBuffer.length - byteBufferOffset)
        {
            byteBuffer = new byte[16384];
            byteBufferOffset = 0;
        }
        
        ByteString result = newByteString(byteBuffer, byteBufferOffset, size);
        byteBufferOffset += size;
        
        return result;
    }
    
    public ByteString methodSignature(CompileType[] arguments,
                                      CompileType   returnValue)
    {
        // Look in the cache of recently built signatures first
        for (int i = 0; i < 20; i++)
        {
            // The cache is matched by identity, not equals: a hit needs the same return type
            // object and the same argument type objects in the same order.
            if (signatureReturns[i] == returnValue)
            {
                CompileType[] compare = signatureArgs[i];

                if (compare.length == arguments.length)
                {
                    int j;
                    
                    for (j = 0; j < arguments.length
                             && arguments[j] == compare[j];j++)
                    {
                        
                    }
                    
                    if (j == arguments.length)
                    {
                        return signatureStrings[i];
                    }
                }
            }
        }
        
        // The 2 accounts for the opening and closing parentheses; for example, argument forms of
        // lengths 1 and 18 with a return form of length 1 give 2 + 19 + 1 = 22 bytes.
        int length = 2;

        for (int i = 0; i < arguments.length; i++)
        {
            length += arguments[i].toByteString(true).length;
        }

        byte[] bytes = new byte[length
                + returnValue.toByteString(true).length];
        int    index = 1;

        bytes[0] = (byte)'(';

        for (int i = 0; i < arguments.length; i++)
        {
            ByteString s = arguments[i].toByteString(true);

            System.arraycopy(s.data, s.offset, bytes, index, s.length);
            index += s.length;
        }

        bytes[index++] = (byte)')';

        ByteString s = returnValue.toByteString(true);

        System.arraycopy(s.data, s.offset, bytes, index, s.length);

        // The new entry overwrites the slot at the cursor, which then wraps from 31 back to 0
        // through the mask, so the oldest of the last 32 entries is replaced first.
        int index2 = signatureCursor;
        
        ByteString result = new ByteString(bytes, 0, bytes.length);
        
        signatureArgs[index2]    = arguments;
        signatureReturns[index2] = returnValue;
        signatureStrings[index2] = result;
        
        signatureCursor = (signatureCursor + 1) & 31;
        
        return result;
    }
    
    public StatementBlock borrowBlock(Scope scope, SourceClass clazz, boolean isInStatic, byte[] source, int start, int end,
            MethodCompiler methodCompiler)
    {
        // Pops a pooled block when one is available; reset then binds it to the given scope,
        // class, static flag, source range and method compiler.
        StatementBlock result = scanStatePoolSize > 0 ? scanStatePool[--scanStatePoolSize] : new StatementBlock();
        result.reset(scope, clazz, isInStatic, source, start, end, methodCompiler);
        return result;
    }

    public StatementBlock borrowBlock(Scope scope, 
                                         byte[] source, int start, int end)
    {
        StatementBlock result = scanStatePoolSize > 0 ? scanStatePool[--scanStatePoolSize] : new StatementBlock();
        result.reset(scope, source, start, end);
        return result;
    }

    
    public GetFieldExpression borrowFieldExpression(byte[] source,
                                               int start, int statementEnd,
                                               com.dorbevel.compiler.java.JavaExpression context,
                                               Bindable member,
                                               CompileType type)
        throws CompilationException
    { 
        // Same pop-or-create pattern as the other pools; if init throws CompilationException, the
        // popped expression has already left the pool.
        GetFieldExpression result =
            fieldExprPoolSize > 0 ? fieldExprPool[--fieldExprPoolSize]
                                 : new GetFieldExpression();
        result.init(source, start, statementEnd, context, member, type);
        return result;
    }
}
