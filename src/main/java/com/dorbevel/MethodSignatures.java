/*
 * Reflection helpers that map primitive types to their wrapper classes, resolve class names that
 * may be primitive keywords, and build JVM type and method descriptors. methodDescriptor passes
 * each parameter's Class.getName through appendTypeDescriptor, which accepts both that form and
 * source-style array names such as int[]. Wrapper classes are looked up once by name and cached in
 * static fields.
 */
package com.dorbevel;

import java.lang.reflect.Method;

public class MethodSignatures
{
  public static final Class[] EMPTY_CLASSES = new Class[0];

  /**
   * Caches filled by toWrapperClass on first use of each primitive type; they start null.
   */
  static Class integerClass;
  static Class floatClass;
  static Class longClass;
  static Class doubleClass;
  static Class booleanClass;
  static Class byteClass;
  static Class charClass;
  static Class shortClass;

  /**
   * Returns the wrapper for each of the eight primitive types and the argument itself for anything
   * else, including void.class and reference types; int.class gives Integer, String.class gives
   * String.
   */
  public static Class toWrapperClass(Class c) {
    if (c == int.class) {
      Class toReturn = integerClass;
      if (toReturn == null) {
        try
        {
          toReturn = Class.forName("java.lang.Integer");
        }
        catch (java.lang.ClassNotFoundException e)
        {
          // A missing core class is turned into an Error, so callers need not handle
          // ClassNotFoundException.
          throw new NoClassDefFoundError (e.getMessage());
        }
        integerClass = toReturn;
      }

      return toReturn;
    }

    if (c == float.class) {
      Class toReturn = floatClass;
      if (toReturn == null) {
        try
        {
          toReturn = Class.forName("java.lang.Float");
        }
        catch (java.lang.ClassNotFoundException e)
        {
          throw new NoClassDefFoundError (e.getMessage());
        }
        floatClass = toReturn;
      }

      return toReturn;
 
    }

    if (c == long.class) {
      Class toReturn = longClass;
      if (toReturn == null) {
        try
        {
          toReturn = Class.forName("java.lang.Long");
        }
        catch (java.lang.ClassNotFoundException e)
        {
          throw new NoClassDefFoundError (e.getMessage());
        }
        longClass = toReturn;
      }

      return toReturn;
 
    }

    if (c == double.class) {
      Class toReturn = doubleClass;
      if (toReturn == null) {
        try
        {
          toReturn = Class.forName("java.lang.Double");
        }
        catch (java.lang.ClassNotFoundException e)
        {
          throw new NoClassDefFoundError (e.getMessage());
        }
        doubleClass = toReturn;
      }

      return toReturn;
 
    }

    if (c == boolean.class) {
      Class toReturn = booleanClass;
      if (toReturn == null) {
        try
        {
          toReturn = Class.forName("java.lang.Boolean");
        }
        catch (java.lang.ClassNotFoundException e)
        {
          throw new NoClassDefFoundError (e.getMessage());
        }
        booleanClass = toReturn;
      }

      return toReturn;
 
    }

    if (c == byte.class) {
      Class toReturn = byteClass;
      if (toReturn == null) {
        try
        {
          toReturn = Class.forName("java.lang.Byte");
        }
        catch (java.lang.ClassNotFoundException e)
        {
          throw new NoClassDefFoundError (e.getMessage());
        }
        byteClass= toReturn;
      }

      return toReturn;
 
    }

    if (c == char.class) {
      Class toReturn = charClass;
      if (toReturn == null) {
        try
        {
          toReturn = Class.forName("java.lang.Character");
        }
        catch (java.lang.ClassNotFoundException e)
        {
          throw new NoClassDefFoundError (e.getMessage());
        }
        charClass = toReturn;
      }

      return toReturn;
 
    }

    if (c == short.class) {
      Class toReturn = shortClass;
      if (toReturn == null) {
        try
        {
          toReturn = Class.forName("java.lang.Short");
        }
        catch (java.lang.ClassNotFoundException e)
        {
          throw new NoClassDefFoundError (e.getMessage());
        }
        shortClass = toReturn;
      }

      return toReturn;
 
    }

    return c;
  }

  /**
   * The eight primitive keywords are mapped directly because Class.forName cannot load them; every
   * other name goes to Class.forName with the given loader, which initializes the class.
   */
  public static Class resolveClass(String name, ClassLoader loader) throws ClassNotFoundException
  {
    if (name.equals("int"))
      return int.class;
    else if (name.equals("float"))
      return float.class;
    else if (name.equals("long"))
      return long.class;
    else if (name.equals("double"))
      return double.class;
    else if (name.equals("boolean"))
      return boolean.class;
    else if (name.equals("byte"))
      return byte.class;
    else if (name.equals("char"))
      return char.class;
    else if (name.equals("short"))
      return short.class;

    return Class.forName(name, true, loader);
  }

  public static void appendTypeDescriptor(StringBuffer output, String name)
  {
    // Names that Class.getName gives for arrays are already descriptors apart from the dots, so
    // [Ljava.lang.String; becomes [Ljava/lang/String;.
    if (name.startsWith("["))
    {
      output.append(name.replace('.', '/'));
      return ;
    }

    // Source-style array names add one [ per trailing [] pair, so int[][] becomes [[I.
    while (name.endsWith("[]"))
    {
      name = name.substring(0, name.length() - 2);
      output.append("[");
    }

    // Primitive keywords map to their one-letter codes; long is J and boolean is Z.
    if (name.equals("int"))
    {
      output.append("I");
      return ;
    }
    else if (name.equals("float"))
    {
      output.append("F");
      return ;
    }
    else if (name.equals("double"))
    {
      output.append("D");
      return ;
    }
    else if (name.equals("long"))
    {
      output.append("J");
      return ;
    }
    else if (name.equals("boolean"))
    {
      output.append("Z");
      return ;
    }
    else if (name.equals("byte"))
    {
      output.append("B");
      return ;
    }
    else if (name.equals("void"))
    {
      output.append("V");
      return ;
    }
    else if (name.equals("char"))
    {
      output.append("C");
      return ;
    }
    else if (name.equals("short"))
    {
      output.append("S");
      return ;
    }
    // Any other name is taken as a class, so java.util.Map becomes Ljava/util/Map;.
    output.append("L")
      .append(name.replace('.', '/'))
      .append(";");
  }

  public static String methodDescriptor(Method method)
  {
    return methodDescriptor(method.getParameterTypes(),
                            method.getReturnType());
  }

  /**
   * Parameters (int, String[]) with return type long give (I[Ljava/lang/String;)J.
   */
  public static String methodDescriptor(Class[] parameters, Class returns)
  {
    StringBuffer output = new StringBuffer();

    output.append("(");
    for (int i = 0; i < parameters.length; i++)
      appendTypeDescriptor(output, parameters[i].getName());
    output.append(")");

    if (returns == Void.TYPE)
      output.append("V");
    else
      appendTypeDescriptor(output, returns.getName());

    return output.toString();
  }
}
