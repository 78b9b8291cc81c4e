/*
 * Presents a reflected Method or Constructor to the compiler as a CompileExpression; the chosen
 * constructor sets exactly one of the two. Parameter, exception and return types are converted
 * lazily. Each class name is interned in the owner's repository string pool, or the global pool
 * when the owner has no repository, then resolved through JavaResolver, and the result is cached
 * in a field. Modifiers are likewise read once, cached, and reported through getDimensions.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ReflectExecutable
implements CompileExpression
{
  /**
   * Zero means not yet read, so a member with no modifiers at all is re-read on every call, with
   * the same result.
   */
  private int modifiers;
  private LoadedClass owner;
  private Method method;
  private Constructor constructor;
  private ByteString name;
  private CompileType returnType;
  private CompileType[] parameterTypes;
  private CompileType[] exceptionTypes;

  public CompileType getType()
  {
    // This is the declaring class; the result type comes from evaluateType.
    return owner;
  }

  public CompileType[] getOperands()
  throws CompilationException
  {
    if( exceptionTypes == null)
    {
      Class[] classList;
      if( method == null )
      {
        classList = constructor.getExceptionTypes();
      }
      else
      {
        classList = method.getExceptionTypes();
      }
      // When nothing is declared, the shared JavaResolver.EMPTY_TYPES is cached instead of
      // allocating an empty array.
      if( classList.length != 0 )
      {
        CompileType[] result = new CompileType[ classList.length ];
        for( int z=0; z<classList.length; z++ )
        {
          ByteString name = owner.parentRepository == null
            ? JavaResolver.stringPool.intern( classList[z].getName() )
            : owner.parentRepository.stringPool.intern( classList[z].getName() );
          // Exception classes go through getClassType, while parameter and return types use
          // findType and throw when it returns null.
          result[z] = JavaResolver.getClassType( owner.parentRepository, name, true );
        }
        this.exceptionTypes = result;
      }
      else
      {
        this.exceptionTypes = JavaResolver.EMPTY_TYPES;
      }
    }
    return this.exceptionTypes;
  }

  public String toString()
  {
    return "Loaded " + ( method == null ? constructor : method);
  }

  public ReflectExecutable( final LoadedClass owner, final ByteString name, final Method method )
  {
    this.owner = owner;
    this.method = method;
    this.name = name;
  }

  public ReflectExecutable( LoadedClass owner, Constructor c )
  {
    this.owner = owner;
    this.constructor = c;
    // Every constructor reports the same JavaResolver.constructorName as its signature.
    this.name = JavaResolver.constructorName;
  }

  public CompileType[] getParameterTypes() 
  throws CompilationException
  {
    if ( parameterTypes == null )
    {
      Class[] classList;
      if( method == null )
      {
        classList = constructor.getParameterTypes();
      }
      else
      {
        classList = method.getParameterTypes();
      }
      parameterTypes = new CompileType[ classList.length ];
      for( int z=0; z<classList.length; z++ )
      {
        ByteString name = owner.parentRepository == null
          ? JavaResolver.stringPool.intern( classList[z].getName() )
          : owner.parentRepository.stringPool.intern( classList[z].getName() );
        parameterTypes[z] = JavaResolver.findType( owner.parentRepository, name );
        if( parameterTypes[z] == null )
        {
          // The partly filled cache is cleared, so the next call retries the whole list instead of
          // returning an array with null entries.
          parameterTypes = null;
          throw new CompilationException
            ( "Argument type '" +
              classList[z].getName() + "' not found" +
              " (used in argument list for method " +
              getSignature() + "(...) in class " + owner.getSignature()
            );
        }
      }
    }
    return parameterTypes;
  }

  public boolean isStatic()
  {
    // Constructors report true and methods false, whatever the method's modifiers say.
    if( constructor == null )
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public ByteString getSignature()
  {
    return name;
  }

  public int getDimensions()
  {
    if( modifiers == 0 )
    {
      modifiers = constructor == null ? method.getModifiers() : constructor.getModifiers();
    }
    return modifiers;
  }

  public CompileType evaluateType() 
  throws CompilationException
  {
    // Constructors evaluate to JavaResolver.voidType. For a method, an unresolved return type
    // throws and leaves the cache empty, so the next call looks it up again.
    if( method != null )
    {
      if( returnType == null )
      {
        ByteString name;
        name = owner.parentRepository == null
          ? JavaResolver.stringPool.intern( method.getReturnType().getName() )
          : owner.parentRepository.stringPool.intern( method.getReturnType().getName() );
        returnType = JavaResolver.findType( owner.parentRepository, name );
        if( returnType == null )
        {
          throw new CompilationException( "Class '" + method.getReturnType().getName() + "' not found" );
        }
      }

      return returnType;
    }
    else
    {
      return JavaResolver.voidType;
    }
  }
}
