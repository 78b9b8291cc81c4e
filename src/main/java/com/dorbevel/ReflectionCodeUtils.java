/*
 * Builds Java source fragments and converts between source type names, JVM descriptors and Class
 * objects, for code that generates and loads classes. Wrapper classes are loaded lazily into
 * static fields through classForName, which keeps the component type of an array name, so each of
 * those fields ends up holding a wrapper class itself. That cache feeds wrapper lookups, the
 * primitive-to-wrapper map behind isPrimitiveWrapperPair, and convertExpression.
 * appendDescriptorType turns names into descriptors for toMethodDescriptorType, methodDescriptor
 * and arrayClassOfDimension, while descriptorToSourceType goes the other way for typeName,
 * appendTypeNames and formatParameterList. The remaining helpers return source text as strings
 * (equality tests, hash sums, default literals) or re-indent generated text by its braces.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ReflectionCodeUtils
{
  /**
   * Shared zero-length Class array; with no elements to change, one instance can be reused instead
   * of allocating a new empty array.
   */
  public static final Class[] EMPTY_CLASSES = new Class[0];

  /**
   * Primitive-to-wrapper map used by isPrimitiveWrapperPair; it stays null until that method first
   * builds it.
   */
  private static Map primitiveArrayClassMap;
  /**
   * These fields hold the wrapper classes themselves (Integer.class, Float.class and so on), not
   * array classes. classForName is called with keepArray false, so it returns the component type
   * of the array name. Each field stays null until some method first needs it, then is reused.
   */
  static Class integerArrayClass;
  static Class floatArrayClass;
  static Class longArrayClass;
  static Class doubleArrayClass;
  static Class booleanArrayClass;
  static Class byteArrayClass;
  static Class characterArrayClass;
  static Class shortArrayClass;
  /**
   * Holds Number.class once loaded; convertExpression uses it to test whether a source type can
   * call intValue() and the like directly.
   */
  static Class numberArrayClass;

  /**
   * Build a map of primitive classes to their wrapper classes.
   *
   * @return the map
   */
  public static Map buildPrimitiveArrayClassMap()
  {
    // Each entry comes from the cached wrapper fields, loading any that are still null, so eight
    // entries result: one per primitive except void, e.g. int.class to Integer.class.
    Map map = new HashMap();

    Class cls = int.class;

    Class cls2 = integerArrayClass;

    if (cls2 == null)
    {
      cls2 = classForName("[Ljava.lang.Integer;",false);
      integerArrayClass = cls2;
    }

    map.put(cls,cls2);

    cls = float.class;

    cls2 = floatArrayClass;

    if (cls2 == null)
    {
      cls2 = classForName("[Ljava.lang.Float;",false);
      floatArrayClass = cls2;
    }

    map.put(cls,cls2);

    cls = long.class;

    cls2 = longArrayClass;

    if (cls2 == null)
    {
      cls2 = classForName("[Ljava.lang.Long;",false);
      longArrayClass = cls2;
    }

    map.put(cls,cls2);

    cls = double.class;

    cls2 = doubleArrayClass;

    if (cls2 == null)
    {
      cls2 = classForName("[Ljava.lang.Double;",false);
      doubleArrayClass = cls2;
    }

    map.put(cls,cls2);

    cls = boolean.class;

    cls2 = booleanArrayClass;

    if (cls2 == null)
    {
      cls2 = classForName("[Ljava.lang.Boolean;",false);
      booleanArrayClass = cls2;
    }

    map.put(cls,cls2);

    cls = byte.class;

    cls2 = byteArrayClass;

    if (cls2 == null)
    {
      cls2 = classForName("[Ljava.lang.Byte;",false);

      byteArrayClass = cls2;
    }

    map.put(cls,cls2);

    cls = char.class;

    cls2 = characterArrayClass;

    if (cls2 == null)
    {
      cls2 = classForName("[Ljava.lang.Character;",false);

      characterArrayClass = cls2;
    }

    map.put(cls,cls2);

    cls = short.class;

    cls2 = shortArrayClass;

    if (cls2 == null)
    {
      cls2 = classForName("[Ljava.lang.Short;",false);
      shortArrayClass = cls2;
    }

    map.put(cls,cls2);

    return map;
  }

  /**
   * Inverse of wrapperArrayOf. wrapperType is compared by identity with each cached wrapper class
   * in turn, loading any that are missing, and the matching primitive is returned. Anything else,
   * primitives and arrays included, comes back unchanged: Long.class gives long.class,
   * String.class gives String.class.
   */
  public static Class primitiveForWrapperArray(
    Class wrapperType)
  {
    Class cls = integerArrayClass;

    if (cls == null)
    {
      cls = classForName("[Ljava.lang.Integer;",false);
      integerArrayClass = cls;
    }

    if (wrapperType == cls)
      return int.class;

    cls = floatArrayClass;

    if (cls == null)
    {
      cls = classForName("[Ljava.lang.Float;",false);
      floatArrayClass = cls;
    }

    if (wrapperType == cls)
      return float.class;

    cls = longArrayClass;

    if (cls == null)
    {
      cls = classForName("[Ljava.lang.Long;",false);
      longArrayClass = cls;
    }

    if (wrapperType == cls)
      return long.class;

    cls = doubleArrayClass;

    if (cls == null)
    {
      cls = classForName("[Ljava.lang.Double;",false);
      doubleArrayClass = cls;
    }

    if (wrapperType == cls)
      return double.class;

    cls = booleanArrayClass;

    if (cls == null)
    {
      cls = classForName("[Ljava.lang.Boolean;",false);
      booleanArrayClass = cls;
    }

    if (wrapperType == cls)
      return boolean.class;

    cls = byteArrayClass;

    if (cls == null)
    {
      cls = classForName("[Ljava.lang.Byte;",false);
      byteArrayClass = cls;
    }

    if (wrapperType == cls)
      return byte.class;

    cls = characterArrayClass;

    if (cls == null)
    {
      cls = classForName("[Ljava.lang.Character;",false);
      characterArrayClass = cls;
    }

    if (wrapperType == cls)
      return char.class;

    cls = shortArrayClass;

    if (cls == null)
    {
      cls = classForName("[Ljava.lang.Short;",false);
      shortArrayClass = cls;
    }

    if (wrapperType == cls)
      return short.class;

    return wrapperType;
  }

  /**
   * Maps a primitive class to its wrapper class from the cached fields, e.g. char.class gives
   * Character.class. Any other type, void included, is returned unchanged, so calling it on a
   * reference type has no effect.
   */
  public static Class wrapperArrayOf(Class type)
  {
    if (type == int.class)
    {
      Class wrapper = integerArrayClass;

      if (wrapper == null)
      {
        wrapper = classForName("[Ljava.lang.Integer;",false);
        integerArrayClass = wrapper;
      }

      return wrapper;
    }
    else
    if (type == float.class)
    {
      Class wrapper = floatArrayClass;

      if (wrapper == null)
      {
        wrapper = classForName("[Ljava.lang.Float;",false);
        floatArrayClass = wrapper;
      }

      return wrapper;
    }
    else
    if (type == long.class)
    {
      Class wrapper = longArrayClass;

      if (wrapper == null)
      {
        wrapper = classForName("[Ljava.lang.Long;",false);
        longArrayClass = wrapper;
      }

      return wrapper;
    }
    else
    if (type == double.class)
    {
      Class wrapper = doubleArrayClass;

      if (wrapper == null)
      {
        wrapper = classForName("[Ljava.lang.Double;",false);
        doubleArrayClass = wrapper;
      }

      return wrapper;
    }
    else
    if (type == boolean.class)
    {
      Class wrapper = booleanArrayClass;

      if (wrapper == null)
      {
        wrapper = classForName("[Ljava.lang.Boolean;",false);
        booleanArrayClass = wrapper;
      }

      return wrapper;
    }
    else
    if (type == byte.class)
    {
      Class wrapper = byteArrayClass;

      if (wrapper == null)
      {
        wrapper = classForName("[Ljava.lang.Byte;",false);
        byteArrayClass = wrapper;
      }

      return wrapper;
    }
    else
    if (type == char.class)
    {
      Class wrapper = characterArrayClass;

      if (wrapper == null)
      {
        wrapper = classForName("[Ljava.lang.Character;",false);

        characterArrayClass = wrapper;
      }

      return wrapper;
    }
    else
    if (type == short.class)
    {
      Class wrapper = shortArrayClass;

      if (wrapper == null)
      {
        wrapper = classForName("[Ljava.lang.Short;",false);
        shortArrayClass = wrapper;
      }

      return wrapper;
    }

    return type;
  }

  /**
   * True when both classes are the same, or one is a primitive and the other its wrapper in either
   * order, e.g. (int.class, Integer.class) and (Integer.class, int.class). first must be non-null
   * because equals is called on it.
   */
  public static boolean isPrimitiveWrapperPair(Class first,Class second)
  {
    if (first.equals(second)) return true;

    // Built once on first use and then shared by later calls.
    if (primitiveArrayClassMap == null)
      primitiveArrayClassMap = buildPrimitiveArrayClassMap();

    return
      (primitiveArrayClassMap.get(first) == second) ||
      (primitiveArrayClassMap.get(second) == first);
  }

  /**
   * Returns Java source text that turns expr, whose static type is fromType, into a value of
   * toType. When toType is fromType or a supertype of it, expr is returned as is. Primitive
   * targets get an unboxing or parsing expression, wrapper targets get a boxing expression, and
   * anything else throws. Example: ("o", Object.class, int.class) gives "(o instanceof Integer ?
   * ((Integer)o).intValue() : Integer.parseInt(o.toString()))".
   */
  public static String convertExpression(String expr,Class fromType,Class toType)
  {
    if ((fromType == toType) || (toType.isAssignableFrom(fromType)))
      return expr;

    if (toType == int.class)
    {
      Class cls2 = numberArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Number;",false);
        numberArrayClass = cls2;
      }

      String exp;

      // A Number subtype can call intValue() directly, so ("n", Long.class, int.class) gives
      // "n.intValue()". Other types fall back to an instanceof test and to parsing their
      // toString() text.
      if (cls2.isAssignableFrom(fromType))
        exp = expr + ".intValue()";
      else
        exp = "(" + expr + " instanceof Integer ? " +
          "((Integer)" + expr + ").intValue() : " +
          "Integer.parseInt(" + expr + ".toString()))";

      return exp;
    }
    else
    if (toType == float.class)
    {
      Class cls2 = numberArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Number;",false);
        numberArrayClass = cls2;
      }

      String exp;

      if (cls2.isAssignableFrom(fromType))
        exp = expr + ".floatValue()";
      else
        exp = "(" + expr + " instanceof Float ? " +
          "((Float)" + expr + ").floatValue() : " +
          "Float.parseFloat(" + expr + ".toString()))";

      return exp;
    }
    else
    if (toType == long.class)
    {
      Class cls2 = numberArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Number;",false);
        numberArrayClass = cls2;
      }

      String exp;

      // For a long target, a non-boolean primitive source gets a plain cast, e.g. ("i", int.class,
      // long.class) gives "(long)i", before the Number and parsing cases are tried.
      if (fromType.isPrimitive() && (fromType != boolean.class))
        exp = "(long)" + expr;
      else
      if (cls2.isAssignableFrom(fromType))
        exp = expr + ".longValue()";
      else
        exp = "(" + expr + " instanceof Long ? " +
          "((Long)" + expr + ").longValue() : " +
          "Long.parseLong(" + expr + ".toString()))";

      return exp;
    }
    else
    if (toType == double.class)
    {
      Class cls2 = numberArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Number;",false);
        numberArrayClass = cls2;
      }

      String exp;

      if (cls2.isAssignableFrom(fromType))
        exp = expr + ".doubleValue()";
      else
        exp = "(" + expr + " instanceof Double ? " +
          "((Double)" + expr + ").doubleValue() : " +
          "Double.parseDouble(" + expr + ".toString()))";

      return exp;
    }
    else
    if (toType == byte.class)
    {
      Class cls2 = numberArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Number;",false);
        numberArrayClass = cls2;
      }

      String exp;

      if (cls2.isAssignableFrom(fromType))
        exp = expr + ".byteValue()";
      else
        exp = "(" + expr + " instanceof Byte ? " +
          "((Byte)" + expr + ").byteValue() : " +
          "Byte.parseByte(" + expr + ".toString()))";

      return exp;
    }
    else
    if (toType == char.class)
    {
      // For a char target the test is against Character rather than Number. The fallback parses
      // the text as an int code and casts it, so the text "65" becomes 'A'.
      Class cls2 = characterArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Character;",false);

        characterArrayClass = cls2;
      }

      String exp;

      if (cls2.isAssignableFrom(fromType))
        exp = expr + ".charValue()";
      else
        exp = "(" + expr + " instanceof Character ? " +
          "((Character)" + expr + ").charValue() : " +
          "(char)Integer.parseInt(" + expr + ".toString()))";

      return exp;
    }
    else
    if (toType == short.class)
    {
      Class cls2 = numberArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Number;",false);
        numberArrayClass = cls2;
      }

      String exp;

      if (cls2.isAssignableFrom(fromType))
        exp = expr + ".shortValue()";
      else
        exp = "(" + expr + " instanceof Short ? " +
          "((Short)" + expr + ").shortValue() : " +
          "Short.parseShort(" + expr + ".toString()))";

      return exp;
    }
    else
    if (toType == boolean.class)
    {
      Class cls2 = booleanArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Boolean;",false);
        booleanArrayClass = cls2;
      }

      String exp;

      // Boolean.valueOf yields true only for "true" ignoring case; any other text gives false
      // rather than an error.
      if (cls2.isAssignableFrom(fromType))
        exp = expr + ".booleanValue()";
      else
        exp = "(" + expr + " instanceof Boolean ? " +
          "((Boolean)" + expr + ").booleanValue() : " +
          "Boolean.valueOf(" + expr +
          ".toString()).booleanValue())";

      return exp;
    }
    else
    {
      // Wrapper targets are matched by identity against each cached wrapper in turn. A non-boolean
      // primitive source is cast and then boxed, a boolean source maps to 1 or 0, and a reference
      // is reused when it already is that wrapper and is otherwise rebuilt from its toString()
      // text. Example: ("flag", boolean.class, Integer.class) gives "new Integer(flag ? 1 : 0)".
      Class cls2 = integerArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Integer;",false);
        integerArrayClass = cls2;
      }

      if (toType == cls2)
      {
        if (fromType.isPrimitive() && (fromType != boolean.class))
        {
          return "new Integer((int)" + expr + ')';
        }
        else
        if (fromType == boolean.class)
          return "new Integer(" + expr + " ? 1 : 0)";
        else
          return "(" + expr + " instanceof Integer ? " +
            "(Integer)" + expr + " : " +
            "new Integer(" + expr + ".toString()))";
      }

      cls2 = floatArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Float;",false);
        floatArrayClass = cls2;
      }

      if (toType == cls2)
      {
        if (fromType.isPrimitive() && (fromType != boolean.class))
        {
          return "new Float((float)" + expr + ')';
        }
        else
        if (fromType == boolean.class)
          return "new Float(" + expr + " ? 1f : 0f)";
        else
          return "(" + expr + " instanceof Float ? " +
            "(Float)" + expr + " : " +
            "new Float(" + expr + ".toString()))";
      }

      cls2 = longArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Long;",false);
        longArrayClass = cls2;
      }

      if (toType == cls2)
      {
        if (fromType.isPrimitive() && (fromType != boolean.class))
        {
          return "new Long((long)" + expr + ')';
        }
        else
        if (fromType == boolean.class)
          return "new Long(" + expr + " ? 1l : 0l)";
        else
          return "(" + expr + " instanceof Long ? " +
            "(Long)" + expr + " : " +
            "new Long(" + expr + ".toString()))";
      }

      cls2 = doubleArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Double;",false);
        doubleArrayClass = cls2;
      }

      if (toType == cls2)
      {
        if (fromType.isPrimitive() && (fromType != boolean.class))
        {
          return "new Double((double)" + expr + ')';
        }
        else
        if (fromType == boolean.class)
          return "new Double(" + expr + " ? 1d : 0d)";
        else
          return "(" + expr + " instanceof Double ? " +
            "(Double)" + expr + " : " +
            "new Double(" + expr + ".toString()))";
      }

      cls2 = byteArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Byte;",false);
        byteArrayClass = cls2;
      }

      if (toType == cls2)
      {
        if (fromType.isPrimitive() && (fromType != boolean.class))
        {
          return "new Byte((byte)" + expr + ')';
        }
        else
        if (fromType == boolean.class)
          return "new Byte(" + expr + " ? (byte)1 : (byte)0)";
        else
          return "(" + expr + " instanceof Byte ? " +
            "(Byte)" + expr + " : " +
            "new Byte(" + expr + ".toString()))";
      }

      cls2 = characterArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Character;",false);

        characterArrayClass = cls2;
      }

      if (toType == cls2)
      {
        if (fromType.isPrimitive() && (fromType != boolean.class))
        {
          return "new Character((char)" + expr + ')';
        }
        else
        if (fromType == boolean.class)
          return "new Character(" + expr + " ? (char)1 : (char)0)";
        else
          return "(" + expr + " instanceof Character ? " +
            "(Character)" + expr + " : " +
            "new Character((char)Integer.parseInt(" + expr + ".toString())))";
      }

      cls2 = shortArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Short;",false);
        shortArrayClass = cls2;
      }

      if (toType == cls2)
      {
        if (fromType.isPrimitive() && (fromType != boolean.class))
        {
          return "new Short((short)" + expr + ')';
        }
        else
        if (fromType == boolean.class)
          return "new Short(" + expr + " ? (short)1 : (short)0)";
        else
          return "(" + expr + " instanceof Short ? " +
            "(Short)" + expr + " : " +
            "new Short(" + expr + ".toString()))";
      }

      cls2 = booleanArrayClass;

      if (cls2 == null)
      {
        cls2 = classForName("[Ljava.lang.Boolean;",false);
        booleanArrayClass = cls2;
      }

      // The Boolean target reverses the mapping: a numeric primitive is TRUE when non-zero, e.g.
      // ("n", int.class, Boolean.class) gives "(n == 0 ? Boolean.FALSE : Boolean.TRUE)".
      if (toType == cls2)
      {
        if (fromType.isPrimitive() && (fromType != boolean.class))
        {
          return "(" + expr + " == 0 ? Boolean.FALSE : Boolean.TRUE)";
        }
        else
        if (fromType == boolean.class)
          return "(" + expr + " ? Boolean.TRUE : Boolean.FALSE)";
        else
          return "(" + expr + " instanceof Boolean ? " +
            "(Boolean)" + expr + " : Boolean.valueOf(" + expr + ".toString()))";
      }

      // Reached for any target that is neither a primitive, a wrapper, nor a supertype of
      // fromType, e.g. String from Integer.
      throw new IllegalArgumentException(
        "Cannot convert from " + fromType + " to " + toType);
    }
  }

  /**
   * Get the class for the given name; if it is primitive, return the
   * primitive class.
   *
   * @param name the class or primitive name
   * @param loader the class loader from which to find the class if it is not
   *  primitive
   * @return the class
   */
  public static Class classForPrimitiveOrName(
    String name,ClassLoader loader)
    throws ClassNotFoundException
  {
    // Primitive keywords are matched first because Class.forName cannot resolve them. "void" is
    // not in this list. Any other name is loaded and initialized through loader, and
    // ClassNotFoundException is thrown when the class is absent.
    if (name.equals("int"))
      return int.class;
    else
    if (name.equals("float"))
      return float.class;
    else
    if (name.equals("long"))
      return long.class;
    else
    if (name.equals("double"))
      return double.class;
    else
    if (name.equals("boolean"))
      return boolean.class;
    else
    if (name.equals("byte"))
      return byte.class;
    else
    if (name.equals("char"))
      return char.class;
    else
    if (name.equals("short"))
      return short.class;

    Class cls = Class.forName(name,true,loader);

    return cls;
  }

  /**
   * Return the literal that will initialize an object of the given
   * class to its default value.
   *
   * @param type the class
   * @return the default value literal
   */
  public static String defaultValueLiteral(Class type)
  {
    // float and double get suffixed literals so the text carries that type. "0" fits every
    // remaining primitive, char and long included, through constant assignment. Arrays and all
    // reference types get "null".
    if (type.isPrimitive() && !type.isArray())
    {
      if (type == boolean.class)
        return "false";
      else
      if (type == float.class)
        return "0.0f";
      else
      if (type == double.class)
        return "0.0d";
      else
        return "0";
    }
    else
      return "null";
  }

  /**
   * Source-style name of cls with dimension extra "[]" appended. For example, (String[].class, 0)
   * gives "java.lang.String[]", and (int.class, 2) gives "int[][]", because "int" matches no
   * descriptor letter and passes through. Nested-class '$' becomes '.'.
   */
  public static String typeName(Class cls,int dimension)
  {
    return descriptorToSourceType(cls.getName(),dimension);
  }

  /**
   * Converts a source type name to its descriptor, e.g. "java.lang.String[]" gives
   * "[Ljava/lang/String;".
   */
  public static String toMethodDescriptorType(String paramType)
  {
    StringBuffer sb = new StringBuffer();

    appendDescriptorType(sb,paramType);

    return sb.toString();
  }

  /**
   * Takes either a source-style name or a Class.getName() result. A name that starts with '[' is
   * an array name from getName(), already in descriptor syntax except for dots, so only '.'
   * becomes '/'. For other names, each trailing "[]" becomes a leading '[', because descriptors
   * put the dimensions first, e.g. "int[][]" gives "[[I".
   */
  public static void appendDescriptorType(
    StringBuffer  sb,
    String        name)
  {
    if (!name.startsWith("["))
    {
      // check for array
      while (name.endsWith("[]"))
      {
        name = name.substring(0,name.length() - 2);
        sb.append("[");
      }

      if (name.equals("int"))
      {
        sb.append("I");
      }
      else
      if (name.equals("float"))
      {
        sb.append("F");
      }
      else
      if (name.equals("double"))
      {
        sb.append("D");
      }
      else
      if (name.equals("long"))
      {
        sb.append("J");
      }
      else
      if (name.equals("boolean"))
      {
        sb.append("Z");
      }
      else
      if (name.equals("byte"))
      {
        sb.append("B");
      }
      else
      if (name.equals("void"))
      {
        sb.append("V");
      }
      else
      if (name.equals("char"))
      {
        sb.append("C");
      }
      else
      if (name.equals("short"))
      {
        sb.append("S");
      }
      else
      {
        // Any name that is not a primitive keyword is treated as a class name; the '$' of nested
        // classes is kept, as descriptors expect.
        sb.append("L");
        sb.append(name.replace('.','/'));
        sb.append(";");
      }
    }
    else
      sb.append(name.replace('.','/'));
  }

  /**
   * Descriptor of a reflected method from its parameter and return types, e.g.
   * String.indexOf(String,int) gives "(Ljava/lang/String;I)I".
   */
  public static String methodDescriptor(Method method)
  {
    Class[] paramTypes = method.getParameterTypes();
    Class returnType = method.getReturnType();

    return methodDescriptor(paramTypes,returnType);
  }

  public static String methodDescriptor(Class[] paramTypes,Class returnType)
  {
    StringBuffer sb = new StringBuffer();

    sb.append("(");

    int i=0;

    while (i < paramTypes.length)
    {
      appendDescriptorType(sb,paramTypes[i].getName());

      ++i;
    }

    sb.append(")");

    if (returnType == void.class)
      sb.append("V");
    else
      appendDescriptorType(sb,returnType.getName());

    return sb.toString();
  }

  /**
   * Turns a descriptor or a Class.getName() result into source syntax, adding dimension levels on
   * top of those found. Example: "[[Ljava/lang/String;" with dimension 0 gives
   * "java.lang.String[][]".
   */
  public static String descriptorToSourceType(
    String  desc,
    int     dimension)
  {
    // determine the array classes, if any and remove them from desc
    int i = 0;

    // indexOf finds the next '[' at or after i, so leading brackets are counted and i ends just
    // past them; the count is then used as a prefix length. What remains after the brackets must
    // be non-empty, since charAt(0) is read below.
    while (desc.indexOf('[',i) >= 0)
    {
      ++i;
      ++dimension;
    }

    StringBuffer sb = new StringBuffer();

    desc = desc.substring(i);

    if (desc.equals("I"))
    {
      sb.append("int");
    }
    else
    if (desc.equals("J"))
    {
      sb.append("long");
    }
    else
    if (desc.equals("Z"))
    {
      sb.append("boolean");
    }
    else
    if (desc.equals("S"))
    {
      sb.append("short");
    }
    else
    if (desc.equals("F"))
    {
      sb.append("float");
    }
    else
    if (desc.equals("D"))
    {
      sb.append("double");
    }
    else
    if (desc.equals("C"))
    {
      sb.append("char");
    }
    else
    if (desc.equals("B"))
    {
      sb.append("byte");
    }
    else
    if (desc.equals("V"))
    {
      sb.append("void");
    }
    else
    {
      // strip off leading L and trailing ;
      if ((desc.charAt(0) == 'L') && (desc.charAt(desc.length() - 1) == ';'))
        desc = desc.substring(1,desc.length() - 1).replace('/','.');

      // A Class.getName() name such as "java.lang.String" has no L and ';' and passes the step
      // above unchanged. '$' becomes '.', so "Ljava/util/Map$Entry;" gives "java.util.Map.Entry".
      desc = desc.replace('$','.'); // handle inner classes

      sb.append(desc);
    }

    // replace array dimensions as original []'s
    while (dimension-- > 0)
      sb.append("[]");

    return sb.toString();
  }

  /**
   * Returns the class with dimension array levels added, or with -dimension levels removed when
   * dimension is negative. Examples: (String.class, 2) gives String[][].class, (int[][].class, -2)
   * gives int.class, and (int[][].class, -1) gives int[].class.
   */
  public static Class arrayClassOfDimension(Class cls,int dimension)
  {
    String name = cls.getName();

    if (dimension < 0)
    {
      // The character at i-1 must be '[' so the name has at least -dimension leading brackets; a
      // non-array class such as String with -1 throws here.
      int i = -dimension;

      // the passed-in class must be an array class
      if (name.charAt(i-1) != '[')
      {
        throw new IllegalArgumentException("invalid array instance");
      }
      else
      {
        // strip of array codes
        try
        {
          // A single remaining letter names a primitive. Otherwise an array name such as "[I" or
          // an "L...;" class name remains, and it is loaded through cls's loader.
          name = name.substring(i);

          if (name.equals("I"))
          {
            return int.class;
          }
          else
          if (name.equals("J"))
          {
            return long.class;
          }
          else
          if (name.equals("Z"))
          {
            return boolean.class;
          }
          else
          if (name.equals("S"))
          {
            return short.class;
          }
          else
          if (name.equals("F"))
          {
            return float.class;
          }
          else
          if (name.equals("D"))
          {
            return double.class;
          }
          else
          if (name.equals("C"))
          {
            return char.class;
          }
          else
          if (name.equals("B"))
          {
            return byte.class;
          }
          else
          {
            // "L...;" is reduced to the plain binary name that Class.forName expects, while array
            // names are passed on as they are.
            if ((name.charAt(0) == 'L') && (name.charAt(name.length() - 1) == ';'))
              name = name.substring(1,name.length() - 1);

            return Class.forName(name,true,cls.getClassLoader());
          }
        }
        catch (Exception ee)
        {
          // Any failure, a missing class included, is reported as IllegalArgumentException naming
          // what was looked up.
          throw new IllegalArgumentException("Class not found: " + name);
        }
      }
    }

    // adding array classes

    StringBuffer sb = new StringBuffer();

    while (dimension-- > 0)
      sb.append('[');

    // Once a bracket prefix exists, the element must be in descriptor form with dots, the form
    // Class.forName takes for arrays. So (int.class, 1) loads "[I", and (String.class, 1) loads
    // "[Ljava.lang.String;". With dimension 0 the plain getName() is looked up.
    sb.append(sb.length() > 0 ? toMethodDescriptorType(name).replace('/', '.') : name);

    try
    {
      return Class.forName(sb.toString(),true,cls.getClassLoader());
    }
    catch (Exception ee)
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Loads and initializes className through loader and calls its nullary constructor via
   * Class.newInstance. Any Exception, e.g. a missing class or an abstract one, yields null; Errors
   * are not caught here and propagate.
   */
  public static Object newInstanceOrNull(String className,ClassLoader loader)
  {
    try
    {
      Class cls = Class.forName(className,true,loader);
      return cls.newInstance();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Turns a run of concatenated descriptors, without parentheses, into a comma-separated source
   * list. Example: "I[Ljava/lang/String;J" gives "int, java.lang.String[], long"; an empty string
   * gives "".
   */
  public static String formatParameterList(
    String              signature)
  {
    int position = 0;
    int i = 0;

    int length = signature.length();

    StringBuffer sb = new StringBuffer();

    boolean first = true;

    if (length < 0)
      throw new IllegalArgumentException("Invalid coded notation: " +
        signature);

    while (i < length)
    {
      // '[' advances i but leaves position at the first bracket, so all dimensions land in the
      // same piece with their element type.
      if (signature.charAt(i) == '[')
      {
        ++i;

        continue;
      }
      else
      if (signature.charAt(i) == 'L')
      { // we have a class descriptor, all chars to ';' are part of it
        // Stops on the ';', which substring(position,i+1) then includes; for a one-letter
        // primitive, i stays on that letter.
        while ((i < length) && (signature.charAt(i) != ';'))
          ++i;
      }

      String paramDesc = signature.substring(position,i+1);

      if (!first)
        sb.append(", ");

      first = false;

      sb.append(descriptorToSourceType(paramDesc,0));

      // The next piece starts just after the last character consumed.
      position = ++i;
    }

    return sb.toString();
  }

  /**
   * Primitive keyword to its wrapper's fully qualified name, e.g. "char" gives
   * "java.lang.Character". Any other name, "void" included, is returned unchanged.
   */
  public static String wrapperClassName(String primitiveName)
  {
    String rv;

    if (primitiveName.equals("int"))
    {
      rv = "java.lang.Integer";
    }
    else
    if (primitiveName.equals("byte"))
    {
      rv = "java.lang.Byte";
    }
    else
    if (primitiveName.equals("char"))
    {
      rv = "java.lang.Character";
    }
    else
    if (primitiveName.equals("short"))
    {
      rv = "java.lang.Short";
    }
    else
    if (primitiveName.equals("float"))
    {
      rv = "java.lang.Float";
    }
    else
    if (primitiveName.equals("long"))
    {
      rv = "java.lang.Long";
    }
    else
    if (primitiveName.equals("double"))
    {
      rv = "java.lang.Double";
    }
    else
    if (primitiveName.equals("boolean"))
    {
      rv = "java.lang.Boolean";
    }
    else
      rv = primitiveName;

    return rv;
  }

  /**
   * Builds a source boolean expression that holds when each listed field is equal in both objects.
   * aname and bname are joined directly to field names, so they carry their own dot, e.g. "this."
   * and "other.". pushFlags[i] is the type of fields[i], and the array must be at least as long as
   * fields. A non-null primitive type compares with ==, e.g. "this.x == other.x"; every other case
   * uses a null-safe equals. An empty field list gives "true".
   */
  public static String equalityCondition(
    String aname,String bname,String[] fields,Class[] pushFlags)
  {
    if (fields.length == 0)
      return "true";

    StringBuffer sb = new StringBuffer();

    int i = 0;

    while (i < fields.length)
    {
      String fldName = fields[i];
      Class pushFlag = pushFlags[i];

      if (i != 0)
        sb.append(" && ");

      if ((pushFlag != null) && pushFlag.isPrimitive() && !pushFlag.isArray())
        sb.append(aname + fldName + " == " + bname + fldName);
      else
        sb.append("((" + aname + fldName + " == null && " +
          bname + fldName + " == null) || (" +
          aname + fldName + " != null && " +
          bname + fldName + " != null && " +
          aname + fldName + ".equals(" + bname + fldName + ")))");

      ++i;
    }

    return sb.toString();
  }

  /**
   * Sums per-field contributions with int '+', which wraps on overflow as Java int arithmetic
   * does. boolean gives 1 or 0, other primitives are narrowed by an (int) cast, and references
   * give 0 when null or hashCode() otherwise. Example: accessor "this." with {"n","s"} of {int,
   * String} gives "(int)this.n + (this.s == null ? 0 : this.s.hashCode())". An empty list gives
   * "0".
   */
  public static String hashCodeExpression(
    String accessor,String[] fields,Class[] types)
  {
    if (fields.length == 0)
      return "0";


    StringBuffer sb = new StringBuffer();

    int i = 0;

    while (i < fields.length)
    {
      if (i != 0)
        sb.append(" + ");

      String fieldName = fields[i];
      Class type = types[i];

      if ((type != null) && type.isPrimitive() && !type.isArray())
      {
        if (type == boolean.class)
          sb.append("(" + accessor + fieldName + " ? 1 : 0)");
        else
          sb.append("(int)" + accessor + fieldName);
      }
      else
      {
        sb.append("(" + accessor +
          fieldName + " == null ? 0 : " + accessor +
            fieldName + ".hashCode())");
      }

      ++i;
    }

    return sb.toString();
  }

  /**
   * Appends source names separated by ", ", e.g. {int.class, String[].class} gives "int,
   * java.lang.String[]"; an empty array appends nothing.
   */
  public static void appendTypeNames(StringBuffer sb,Class[] type)
  {
    int i = 0;

    while (i < type.length)
    {
      if (i > 0)
        sb.append(", ");

      sb.append(typeName(type[i],0));

      ++i;
    }
  }

  /**
   * ("get","name") gives "getName"; only the first character of suf is upper-cased. An empty pre
   * returns suf without capitalizing it.
   */
  public static String concatCapitalized(String pre,String suf)
  {
    if (pre.length() == 0)
      return suf;
    else
    if (suf.length() == 0)
      return pre;
    else
      return pre + Character.toUpperCase(suf.charAt(0)) +
             suf.substring(1,suf.length());
  }

  /**
   * Re-indents text by brace depth, one tab per level, on top of any leading whitespace, since
   * lines are written untrimmed. Reading and writing use the platform default charset, and println
   * ends each line with the platform line separator.
   */
  public static ByteString indentSource(ByteString data)
  {
    try
    {
      char[] buf = new char[40];
      Arrays.fill(buf,'\t');

      int depth = 0;

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      PrintWriter out = new PrintWriter(new OutputStreamWriter(bout));

      BufferedReader in = new BufferedReader(
        new InputStreamReader(
        new ByteArrayInputStream(data.data,data.offset,data.length)));

      String line;

      while ((line = in.readLine()) != null)
      {
        // A closing line is dedented before printing so it lines up with its opener, and depth
        // never drops below zero. A line like "} else {" prints one level out, then reopens.
        if (line.trim().startsWith("}") && (depth > 0))
        {
          --depth;
        }

        // The tab buffer doubles until it covers depth, so any nesting depth can be written from
        // it.
        while (depth >= buf.length)
        {
          buf = new char[buf.length*2];
          Arrays.fill(buf,'\t');
        }

        out.write(buf,0,depth);
        out.println(line);

        // Only a line whose last character is '{' opens a level; trailing spaces or a comment
        // after the brace stop it. Example: "a {", "b", "}" gives "b" one tab.
        if (line.endsWith("{"))
          ++depth;
      }

      out.flush();

      return new ByteString(bout.toByteArray());
    }
    catch (IOException e)
    {
      // On a read failure the input is returned without indenting.
      return data; // ignore
    }
  }

  /**
   * True when some entry is assignee itself or a supertype of it; a null or empty array gives
   * false.
   */
  public static boolean isAssignableFromAny(
    Class[] classes,Class assignee)
  {
    if (classes != null)
    {
      int i=0;

      while (i < classes.length)
      {
        if (classes[i].isAssignableFrom(assignee)) return true;

        ++i;
      }
    }

    return false;
  }

  /**
   * Matches on equal name, identical return type and identical parameter types in order, all
   * compared by identity. Declaring class and modifiers are ignored, so Object.toString and
   * String.toString match.
   */
  public static boolean hasSameSignature(Method a,Method b)
  {
    if (a.getName().equals(b.getName()) &&
        (a.getReturnType() == b.getReturnType()))
    {
      Class[] pa = a.getParameterTypes();
      Class[] pb = b.getParameterTypes();

      if (pa.length == pb.length)
      {
        int i=0;

        while (i < pa.length)
        {
          if (pa[i] != pb[i]) return false;

          ++i;
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Without a backslash the same string is returned. Otherwise it goes to StringUtils.replaceChar
   * with a two-backslash replacement for each backslash, e.g. a\b becomes a\\b.
   */
  public static String escapeBackslashes(String name)
  {
    if (name.indexOf('\\') >= 0)
      name = StringUtils.replaceChar(name,'\\',"\\\\");

    return name;
  }

  // unless keepArray is set, the component type of the named array class is returned
  static Class classForName(String cn,boolean keepArray)
  {
    // One-argument Class.forName loads through this class's loader and initializes the class. With
    // keepArray false, the component type of the array name is returned, so "[Ljava.lang.Integer;"
    // gives Integer.class, while a non-array name gives null. ClassNotFoundException is rethrown
    // as an unchecked NoClassDefFoundError with the same message.
    try
    {
      Class cls = Class.forName(cn);
      if (!keepArray) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException ce)
    {
      String msg = ce.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
}
