/*
 * Builds, as text in a ByteString buffer, the Java source of a class that extends
 * com.dorbevel.server.ejb.FinderCache and holds one field per parameter of a given reflected
 * method. The constructor captures the parameter types and picks a unique class name.
 * writeClassSource then appends the fields, a constructor that copies its arguments, and equals
 * and hashCode built over all fields by ReflectionCodeUtils. getSourceBytes holds the full class
 * only after writeClassSource has run.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;

public class FinderCacheWriter implements CompilableSource
{
  public String getClassName()
  {
    return className;
  }

  public ByteString getSourceBytes()
  {
    return source;
  }

  /**
   * Appends to the existing buffer without resetting it, so a second call would emit the class
   * twice. Fields are named by position, so a method taking (int, String) yields param0 and
   * param1.
   */
  public void writeClassSource()
  {
    source.append("public class " + className + " extends com.dorbevel.server.ejb.FinderCache\n");
    source.append("{\n");
    
    for (int i = 0; i < paramTypes.length; i++)
    {
      source.append(ReflectionCodeUtils.typeName(paramTypes[i], 0) + " param" + i + ";\n");
    }
    
    source.append("\npublic " + className + '(');
    
    for (int i = 0; i < paramTypes.length; i++)
    {
      if (i > 0)
        source.append(", ");
      
      source.append(ReflectionCodeUtils.typeName(paramTypes[i], 0));
      source.append(" param");
      source.append(String.valueOf(i));
    }
    source.append(")\n{\n");
    
    for (int i = 0; i < paramTypes.length; i++)
    {
      source.append("this.param" + i + " = param" + i + ";\n");
    }
    
    source.append("}\n\n");
    
    source.append("public boolean equals(Object otherGeneric)\n" +
           "{\n" +
           "if(otherGeneric instanceof " + className + ")\n" + "{\n" +
           className + " other = (" + className + ")otherGeneric;\n" +
           "return ");
    
    String fieldNames[] = new String[paramTypes.length];
    for (int i = 0; i < paramTypes.length; i++)
    {
      fieldNames[i] = "param" + i;
    }
    
    source.append(ReflectionCodeUtils.equalityCondition("this.", "other.", fieldNames, paramTypes));
    
    source.append(";\n}else return false;\n}\n\n");
    
    source.append("public int hashCode()\n{\n" +
           "return " +
           ReflectionCodeUtils.hashCodeExpression("this.", fieldNames, paramTypes) +
           ";}\n" +
           "}\n");
  }
  
  private java.lang.String className;
  private java.lang.reflect.Method method;
  private Class[] paramTypes;
  private ByteString source;
  {
    source = new ByteString(1000);
  }
  
  public FinderCacheWriter( Method m, String classNamePrefix )
  {
    this.method = m;
    paramTypes = m.getParameterTypes();
    // The name is the prefix plus the next binder id; for example, prefix "Cache" and id 7 give
    // "Cache7".
    className = classNamePrefix + ClassMethodBinder.nextId();
  }
}
