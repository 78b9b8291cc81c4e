/*
 * Presents a reflected Field to the compiler as a Bindable: its name, its declaring class, its
 * resolved type, and for suitable static fields a compile-time value. Modifiers are read lazily
 * into a field that also carries an extra 0x10000 mark. evaluate reads a static field's value
 * once, converts a String value to a UTF-8 HashedByteString, and caches the result.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.HashedByteString;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

public class ReflectField
implements Bindable
{
  private int modifiers;
  private ByteString name;
  private LoadedClass declarer;
  private CompileType type;
  private Field field;
  private Object value;


  public CompileType getType()
  {
    return declarer;
  }
  
  public String toString()
  {
    return "Loaded " + field;
  }
  
  public ReflectField( LoadedClass declarer, ByteString name, Field field )
  {
    this.name = name;
    this.declarer = declarer;
    this.field = field;

    if( this.declarer == null )
    {
      throw new NullPointerException( "declarer was null" );
    }
  }
  
  public Object evaluate(boolean utf8)
  {
    // Only static fields are read; unless the flag is set, they must also be final.
    if( (getSlot() & 8) == 0 || (!utf8 && (modifiers & 0x10) == 0))
    {
      // getSlot runs first in the condition, so modifiers is loaded before it is tested directly;
      // 8 and 0x10 are Modifier.STATIC and Modifier.FINAL. Example: a static non-final int gives
      // null when utf8 is false and its value when utf8 is true.
      return null;
    }
    if( value == null)
    {
        // 0x10000 marks fields whose value is not read (neither primitive nor String).
      if( (modifiers & 0x10000) != 0)
      {
        return null;
      }
      Class tmp = field.getType();
      // The String class is loaded by name once and kept in a static field.
      if( !tmp.isPrimitive() && tmp != ( stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) ) )
      {
        // Setting the mark makes later calls return null without inspecting the type again.
        modifiers |= 0x10000;
        return null;
      }
      try
      {
        // Only static fields reach this line, so a null receiver works; primitive values come back
        // boxed.
        value = field.get(null);
        if(value instanceof String)
        {
          try
          {
            value = new HashedByteString( value.toString().getBytes("utf-8") );
          }
          catch( UnsupportedEncodingException e )
          {
            value = null;
          }
        }
      }
      catch( IllegalAccessException e )
      {
        // Access failures surface as an unchecked SecurityException.
        throw new SecurityException("Need more JVM access, unable to access " + field );
      }
    }
    return value;
  }
  
  private static Class stringClass;
  
  private static Class classForName( String name )
  {
    try
    {
      return Class.forName(name);
    }
    catch( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }
  
  public ByteString asByteString()
  {
    return name;
  }
  
  public CompileType resolveType() 
  throws CompilationException
  {
    if( type == null )
    {
      Class tmp = field.getType();
      ByteString name;
      name = declarer.parentRepository == null
        ? JavaResolver.stringPool.intern( tmp.getName() )
        : declarer.parentRepository.stringPool.intern( tmp.getName() );
      // Unlike ReflectExecutable, a null result is returned rather than thrown, and the null cache
      // means the lookup repeats on the next call.
      type = JavaResolver.findType( declarer.parentRepository, name );
    }
    return type;
  }
  
  public int getSlot()
  {
    if( modifiers == 0 )
    {
      modifiers = field.getModifiers();
    }
    return modifiers;
  }
}
