/*
 * Static helpers that translate between Java source type names, JVM descriptors and Class objects,
 * map primitives to their wrappers, and generate Java source fragments (equality tests, hash
 * codes, conversions, default literals) as strings. Descriptors are built through
 * appendTypeDescriptor by toDescriptor and methodDescriptor, and read back by toSourceName, which
 * descriptorsToParamList calls once per item of a descriptor run. Wrapper Class objects are loaded
 * on first use through loadClassOrFail and kept in static fields shared by primitiveToWrapper,
 * wrapperToPrimitive, buildPrimitiveWrapperMap and buildConversionExpression. The generated
 * fragments assume the caller supplies field names and types in matching order.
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

public class TypeHelper
{
  /**
   * Shared empty array for callers that need an empty parameter-type list.
   */
  public static final Class[] NO_CLASSES = new Class[] {};

  /**
   * Maps each primitive Class to its wrapper Class; stays null until isWrapperEquivalent first
   * needs it.
   */
  private static Map primitiveWrapperMap = null;

  /**
   * This field and the seven below hold wrapper classes loaded on demand; each is null until first
   * needed, then filled by loadClassOrFail and reused.
   */
  private static Class integerClass;

  private static Class floatClass;

  private static Class longClass;

  private static Class doubleClass;

  private static Class booleanClass;

  private static Class byteClass;

  private static Class characterClass;

  private static Class shortClass;

  /**
   * Loaded on demand and read only by buildConversionExpression, to tell whether a source type has
   * the xxxValue() unboxing methods.
   */
  private static Class numberClass;

  /**
   * Names that already start with '[' are taken as Class.getName() array names and only get dots
   * turned into slashes; otherwise, for example, "java.lang.String[][]" becomes
   * "[[Ljava/lang/String;" and "int[]" becomes "[I".
   */
  public static void appendTypeDescriptor(StringBuffer buffer, String typeName)
  {
    if (!typeName.startsWith("["))
    {
      // Each trailing "[]" pair is removed and emitted as one leading '[', so the dimensions come
      // before the element code.
      while (typeName.endsWith("[]"))
      {
        typeName = typeName.substring(0, typeName.length() - 2);
        buffer.append("[");
      }

      if (typeName.equals("int"))
        buffer.append("I");
      else
      if (typeName.equals("float"))
        buffer.append("F");
      else
      if (typeName.equals("double"))
        buffer.append("D");
      else
      if (typeName.equals("long"))
        buffer.append("J");
      else
      if (typeName.equals("boolean"))
        buffer.append("Z");
      else
      if (typeName.equals("byte"))
        buffer.append("B");
      else
      if (typeName.equals("void"))
        buffer.append("V");
      else
      if (typeName.equals("char"))
        buffer.append("C");
      else
      if (typeName.equals("short"))
        buffer.append("S");
      else
      {
        // Every name that is not one of the nine keywords above becomes an object descriptor; the
        // name is not checked against any real class.
        buffer.append("L").append(typeName.replace('.', '/')).append(";");
      }
    }
    else
      buffer.append(typeName.replace('.', '/'));
  }

  /**
   * Loads and initializes the class through the given loader and calls its no-argument
   * constructor; any Exception on the way, such as a missing class or constructor, results in
   * null.
   */
  public static Object instantiate(String className, ClassLoader loader)
  {
    try
    {
      return Class.forName(className, true, loader).newInstance();
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * For example "int" gives "I", and "[I" is returned unchanged.
   */
  public static String toDescriptor(String typeName)
  {
    StringBuffer buffer = new StringBuffer();
    appendTypeDescriptor(buffer, typeName);
    return buffer.toString();
  }

  /**
   * Returns the wrapper class for each of the eight primitives and caches it on first use; any
   * other class, void.class included, is returned as given.
   */
  public static Class primitiveToWrapper(Class type)
  {
    if (type == int.class)
    {
      if (integerClass != null)
        return integerClass;

      return integerClass = loadClassOrFail("java.lang.Integer");
    }
    if (type == float.class)
    {
      if (floatClass != null)
        return floatClass;

      return floatClass = loadClassOrFail("java.lang.Float");
    }
    if (type == long.class)
    {
      if (longClass != null)
        return longClass;

      return longClass = loadClassOrFail("java.lang.Long");
    }
    if (type == double.class)
    {
      if (doubleClass != null)
        return doubleClass;

      return doubleClass = loadClassOrFail("java.lang.Double");
    }
    if (type == boolean.class)
    {
      if (booleanClass != null)
        return booleanClass;

      return booleanClass = loadClassOrFail("java.lang.Boolean");
    }
    if (type == byte.class)
    {
      if (byteClass != null)
        return byteClass;

      return byteClass = loadClassOrFail("java.lang.Byte");
    }
    if (type == char.class)
    {
      if (characterClass != null)
        return characterClass;

      return characterClass = loadClassOrFail("java.lang.Character");
    }
    if (type == short.class)
    {
      if (shortClass != null)
        return shortClass;

      return shortClass = loadClassOrFail("java.lang.Short");
    }
    return type;
  }

  /**
   * getName gives array classes in "[I" form, so their dimensions are counted by the string
   * overload and added to dimensionCount.
   */
  public static String toSourceName(Class type, int dimensionCount)
  {
    return toSourceName(type.getName(), dimensionCount);
  }

  /**
   * Accepts descriptor names or Class.getName() names and writes the source form, adding one "[]"
   * per '[' counted plus dimensionCount more.
   */
  public static String toSourceName(String typeName, int dimensionCount)
  {
    int count = 0;
    // Each pass finds the next '[' at or after count; for "[[Ljava/lang/String;" the loop runs
    // twice, so count and the added dimensions are both 2.
    while (typeName.indexOf('[', count) >= 0)
    {
      count++;
      dimensionCount++;
    }

    StringBuffer buffer = new StringBuffer();

    // With "[[I" the base is "I", which becomes "int" and then "int[][]".
    String baseName = typeName.substring(count);
    if (baseName.equals("I"))
      buffer.append("int");
    else
    if (baseName.equals("J"))
      buffer.append("long");
    else
    if (baseName.equals("Z"))
      buffer.append("boolean");
    else
    if (baseName.equals("S"))
      buffer.append("short");
    else
    if (baseName.equals("F"))
      buffer.append("float");
    else
    if (baseName.equals("D"))
      buffer.append("double");
    else
    if (baseName.equals("C"))
      buffer.append("char");
    else
    if (baseName.equals("B"))
      buffer.append("byte");
    else
    if (baseName.equals("V"))
      buffer.append("void");
    else
    {
      // Object descriptors such as "Ljava/lang/String;" are unwrapped and slashes turned into
      // dots; a plain "java.lang.String" passes through unchanged.
      if ((baseName.charAt(0) == 'L') && (baseName.charAt(baseName.length() - 1) == ';'))
        baseName = baseName.substring(1, baseName.length() - 1).replace('/', '.');

      buffer.append(baseName);
    }

    // The loop body is empty: the update part appends one "[]" for each remaining dimension.
    for (; dimensionCount-- > 0; buffer.append("[]"));

    return buffer.toString();
  }

  /**
   * A null or empty types array gives false; otherwise the first element that type can be assigned
   * to gives true.
   */
  public static boolean isAssignableToAny(Class[] types, Class type)
  {
    if (types != null)
    {
      for (int i = 0; i < types.length; i++)
      {
        if (types[i].isAssignableFrom(type)) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  // Re-indents source lines with tabs, one level per open brace.
  public static ByteString indentLines(ByteString source)
  {
    try
    {
      // Tabs for the current level are taken from this prefix buffer, which is doubled whenever
      // the level reaches its length. For example "class A {", "int x;", "}" comes out as "class A
      // {", a tab plus "int x;", and "}".
      char[] indentBytes = new char[40];
      Arrays.fill(indentBytes, '\t');
      int indentLevel = 0;

      ByteArrayOutputStream oBuffer = new ByteArrayOutputStream();
      PrintWriter oPrintWriter = new PrintWriter(new OutputStreamWriter(oBuffer));
      // Reading and later writing both use the platform default charset, and println ends each
      // line with the platform line separator.
      BufferedReader oReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(source.data, source.offset, source.length)));

      String line;
      while ((line = oReader.readLine()) != null) {
        // A line ending in '}' is outdented before it is written, so it lines up with its opening
        // line; the level never drops below zero. Leading whitespace already on a line is kept
        // behind the added tabs.
        if ((line.endsWith("}")) && (indentLevel > 0)) {
          indentLevel--;
        }
        // The loop repeats until the buffer is longer than the level, so any depth can be written.
        while (indentLevel >= indentBytes.length) {
          indentBytes = new char[indentBytes.length * 2];
          Arrays.fill(indentBytes, '\t');
        }
        oPrintWriter.write(indentBytes, 0, indentLevel);
        oPrintWriter.println(line);
        // The level rises only after the line is written, so the line holding '{' keeps its own
        // depth and the next line goes one deeper.
        if (line.endsWith("{")) {
          indentLevel++;
        }
      }
      // The writer has to be flushed before toByteArray, or text still buffered in it would be
      // left out.
      oPrintWriter.flush();

      return new ByteString(oBuffer.toByteArray());
    } catch (IOException e) {
    }
    // On an IOException the input is returned unchanged.
    return source;
  }

  /**
   * Writes source names separated by ", ": int[] and String give "int[], java.lang.String". An
   * empty array appends nothing.
   */
  public static void appendClassNames(StringBuffer buffer, Class[] types)
  {
    for (int i = 0; i < types.length; i++)
    {
      if (i > 0)
        buffer.append(", ");

      buffer.append(toSourceName(types[i], 0));
    }
  }

  /**
   * For example String.substring(int, int) gives "(II)Ljava/lang/String;".
   */
  public static String methodDescriptor(Method method)
  {
    return methodDescriptor(
      method.getParameterTypes(), 
      method.getReturnType());
  }

  public static String methodDescriptor(Class[] paramTypes, Class returnType)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("(");
    // Parameter descriptors are written back to back with no separator, as the JVM format
    // requires.
    for (int i = 0; i < paramTypes.length; i++)
      appendTypeDescriptor(buffer, paramTypes[i].getName());

    buffer.append(")");
    if (returnType == void.class)
      buffer.append("V");
    else
      appendTypeDescriptor(buffer, returnType.getName());

    return buffer.toString();
  }

  /**
   * True for equal classes or for a primitive paired with its wrapper in either order: (int.class,
   * Integer.class) is true, and (int.class, long.class) is false.
   */
  public static boolean isWrapperEquivalent(Class t1, Class t2)
  {
    if (t1.equals(t2))
      return true;

    // The map is built the first time this method needs it and reused after that.
    if (primitiveWrapperMap == null)
      primitiveWrapperMap = buildPrimitiveWrapperMap();

    return (primitiveWrapperMap.get(t1) == t2) || (primitiveWrapperMap.get(t2) == t1);
  }

  /**
   * Primitive keywords map to their TYPE constants, because Class.forName cannot load them. Other
   * names, "void" included, go to Class.forName, which initializes the class; arrays must be given
   * in "[I" form.
   */
  public static Class loadClassByName(String name, ClassLoader classLoader)
    throws ClassNotFoundException
  {
    if (name.equals("int"))
      return Integer.TYPE;
    if (name.equals("float"))
      return Float.TYPE;
    if (name.equals("long"))
      return Long.TYPE;
    if (name.equals("double"))
      return Double.TYPE;
    if (name.equals("boolean"))
      return Boolean.TYPE;
    if (name.equals("byte"))
      return Byte.TYPE;
    if (name.equals("char"))
      return Character.TYPE;
    if (name.equals("short"))
      return Short.TYPE;

    return Class.forName(name, true, classLoader);
  }

  /**
   * A positive size wraps instanceType in that many array dimensions, and zero loads the class
   * again by its own name. A negative size removes dimensions instead.
   */
  public static Class arrayClass(Class instanceType, int size)
  {
    String instanceName = instanceType.getName();
    if (size < 0)
    {
      // A negative size strips that many array dimensions and returns the component type.
      int start = -size;
      // Only the character just before the cut is checked: for "[[I" and size -2 it is '[' and the
      // rest is "I", which gives int.class, but "[I" with size -2 fails here.
      if (instanceName.charAt(start - 1) != '[')
      {
        throw new IllegalArgumentException("invalid array instance");
      }

      try
      {
        instanceName = instanceName.substring(start);
        if (instanceName.equals("I"))
          return Integer.TYPE;
        if (instanceName.equals("J"))
          return Long.TYPE;
        if (instanceName.equals("Z"))
          return Boolean.TYPE;
        if (instanceName.equals("S"))
          return Short.TYPE;
        if (instanceName.equals("F"))
          return Float.TYPE;
        if (instanceName.equals("D"))
          return Double.TYPE;
        if (instanceName.equals("C"))
          return Character.TYPE;
        if (instanceName.equals("B")) {
          return Byte.TYPE;
        }
        // getName writes object elements as "Ljava.lang.String;", so the wrapper letters are
        // removed; a remainder that is still an array, such as "[Ljava.lang.String;", is passed to
        // forName as it is.
        if ((instanceName.charAt(0) == 'L') && (instanceName.charAt(instanceName.length() - 1) == ';'))
          instanceName = instanceName.substring(1, instanceName.length() - 1);

        return Class.forName(instanceName, true, instanceType.getClassLoader());
      }
      catch (Exception e2)
      {
        // Any lookup failure is rethrown as IllegalArgumentException naming the stripped name.
        throw new IllegalArgumentException("Class not found: " + instanceName);
      }
    }

    StringBuffer ret = new StringBuffer();
    while (size-- > 0)
      ret.append('[');

    // Class.forName expects dotted array names, so the descriptor's slashes go back to dots:
    // String with size 2 becomes "[[Ljava.lang.String;". With size 0 the plain name is used, so a
    // primitive type fails there.
    ret.append(ret.length() > 0 ? toDescriptor(instanceName).replace('/', '.') : instanceName);

    try
    {
      return Class.forName(ret.toString(), 
        true, 
        instanceType.getClassLoader());
    } catch (Exception e) {
    }
    throw new IllegalArgumentException();
  }

  /**
   * Builds a Java boolean expression comparing each named field under the two prefixes. Objects,
   * arrays and null types get a null-safe equals, and primitives, float and double included, use
   * ==. For example "this.", "o.", {"id"}, {int.class} gives "this.id == o.id", and no names gives
   * "true". types must be at least as long as names.
   */
  public static String buildEqualsCondition(String leftPrefix, String rightPrefix, String[] names, Class[] types)
  {
    if (names.length == 0)
      return "true";

    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < names.length; i++)
    {
      String name = names[i];
      Class type = types[i];

      if (i != 0)
        buffer.append(" && ");

      if ((type == null) || (!type.isPrimitive()) || (type.isArray()))
      {
        buffer.append("((").append(leftPrefix).append(name).append(" == null && ").append(rightPrefix).append(name).append(" == null) || (").append(leftPrefix).append(name).append(" != null && ").append(rightPrefix).append(name).append(" != null && ").append(leftPrefix).append(name).append(".equals(").append(rightPrefix).append(name).append(")))");
      }
      else
      {
        buffer.append(leftPrefix).append(name).append(" == ").append(rightPrefix).append(name);
      }
    }

    return buffer.toString();
  }

  /**
   * Each call returns a new map with eight primitive-to-wrapper entries and fills any wrapper
   * caches still empty.
   */
  public static Map buildPrimitiveWrapperMap()
  {
    Map ret = new HashMap();

    ret.put(Integer.TYPE, integerClass != null ? integerClass : (integerClass = loadClassOrFail("java.lang.Integer")));
    ret.put(Float.TYPE, floatClass != null ? floatClass : (floatClass = loadClassOrFail("java.lang.Float")));
    ret.put(Long.TYPE, longClass != null ? longClass : (longClass = loadClassOrFail("java.lang.Long")));
    ret.put(Double.TYPE, doubleClass != null ? doubleClass : (doubleClass = loadClassOrFail("java.lang.Double")));
    ret.put(Boolean.TYPE, booleanClass != null ? booleanClass : (booleanClass = loadClassOrFail("java.lang.Boolean")));
    ret.put(Byte.TYPE, byteClass != null ? byteClass : (byteClass = loadClassOrFail("java.lang.Byte")));
    ret.put(Character.TYPE, characterClass != null ? characterClass : (characterClass = loadClassOrFail("java.lang.Character")));
    ret.put(Short.TYPE, shortClass != null ? shortClass : (shortClass = loadClassOrFail("java.lang.Short")));

    return ret;
  }

  /**
   * Gives the source literal of a field's default value: "null" for references and arrays,
   * "false", "0.0f" or "0.0d" for those three primitives, and "0" for every other primitive, char
   * included.
   */
  public static String defaultValueLiteral(Class type)
  {
    if ((!type.isPrimitive()) || (type.isArray()))
      return "null";

    if (type == Boolean.TYPE)
      return "false";
    if (type == Float.TYPE)
      return "0.0f";
    if (type == Double.TYPE)
      return "0.0d";

    return "0";
  }

  /**
   * The reverse of primitiveToWrapper, using identity comparisons. A class that is not a wrapper
   * is returned unchanged after all eight caches have been filled.
   */
  public static Class wrapperToPrimitive(Class clazz)
  {
    if (clazz == (integerClass != null ? integerClass : (integerClass = loadClassOrFail("java.lang.Integer"))))
      return Integer.TYPE;
    if (clazz == (floatClass != null ? floatClass : (floatClass = loadClassOrFail("java.lang.Float"))))
      return Float.TYPE;
    if (clazz == (longClass != null ? longClass : (longClass = loadClassOrFail("java.lang.Long"))))
      return Long.TYPE;
    if (clazz == (doubleClass != null ? doubleClass : (doubleClass = loadClassOrFail("java.lang.Double"))))
      return Double.TYPE;
    if (clazz == (booleanClass != null ? booleanClass : (booleanClass = loadClassOrFail("java.lang.Boolean"))))
      return Boolean.TYPE;
    if (clazz == (byteClass != null ? byteClass : (byteClass = loadClassOrFail("java.lang.Byte"))))
      return Byte.TYPE;
    if (clazz == (characterClass != null ? characterClass : (characterClass = loadClassOrFail("java.lang.Character"))))
      return Character.TYPE;
    if (clazz == (shortClass != null ? shortClass : (shortClass = loadClassOrFail("java.lang.Short")))) {
      return Short.TYPE;
    }
    return clazz;
  }

  /**
   * The string form of the wrapper mapping; any other name, such as "void" or "int[]", is returned
   * as given.
   */
  public static String primitiveToWrapperName(String primTypeName)
  {
    if (primTypeName.equals("int"))
      return "java.lang.Integer";
    if (primTypeName.equals("byte"))
      return "java.lang.Byte";
    if (primTypeName.equals("char"))
      return "java.lang.Character";
    if (primTypeName.equals("short"))
      return "java.lang.Short";
    if (primTypeName.equals("float"))
      return "java.lang.Float";
    if (primTypeName.equals("long"))
      return "java.lang.Long";
    if (primTypeName.equals("double"))
      return "java.lang.Double";
    if (primTypeName.equals("boolean")) {
      return "java.lang.Boolean";
    }
    return primTypeName;
  }

  /**
   * For example ("get", "name") gives "getName". An empty prefix returns property without
   * capitalizing it, and an empty property returns prefix.
   */
  public static String joinCapitalized(String prefix, String property)
  {
    if (prefix.length() == 0)
      return property;
    if (property.length() == 0) {
      return prefix;
    }
    return prefix + Character.toUpperCase(property.charAt(0)) + property.substring(1, property.length());
  }

  /**
   * Matches on the name, the exact return type and each parameter type by identity. Declaring
   * class, modifiers and thrown exceptions are not compared, so two methods whose return types
   * differ only by covariance count as different.
   */
  public static boolean haveSameSignature(Method method1, Method method2)
  {
    if ((method1.getName().equals(method2.getName())) && (method1.getReturnType() == method2.getReturnType())) {
      Class[] types1 = method1.getParameterTypes();
      Class[] types2 = method2.getParameterTypes();
      if (types1.length == types2.length)
      {
        for (int j = 0; j < types1.length; j++)
          if (types1[j] != types2[j])
            return false;

        return true;
      }
    }
    return false;
  }

  /**
   * Uses TypeHelper's own class loader and turns a missing class into NoClassDefFoundError, an
   * unchecked Error, so callers declare no checked exception.
   */
  private static Class loadClassOrFail(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Returns Java source text that converts expr from fromType to toType, or expr itself when no
   * conversion is needed. The eight primitive targets are tested first, then the eight wrapper
   * targets, and any other target throws.
   */
  public static String buildConversionExpression(String expr, Class fromType, Class toType)
  {
    if ((fromType == toType) || (toType.isAssignableFrom(fromType))) {
      return expr;
    }
    if (toType == Integer.TYPE)
    {
      // A Number subtype is unboxed with intValue(). Any other source is tested with instanceof
      // and parsed from its text if needed: ("v", Object.class, int.class) gives "(v instanceof
      // Integer ? ((Integer)v).intValue() : Integer.parseInt(v.toString()))".
      if ((numberClass != null ? numberClass : (numberClass = loadClassOrFail("java.lang.Number"))).isAssignableFrom(fromType)) {
        return expr + ".intValue()";
      }
      return "(" + expr + " instanceof Integer ? ((Integer)" + expr + ").intValue() : Integer.parseInt(" + expr + ".toString()))";
    }if (toType == Float.TYPE)
    {
      if ((numberClass != null ? numberClass : (numberClass = loadClassOrFail("java.lang.Number"))).isAssignableFrom(fromType)) {
        return expr + ".floatValue()";
      }
      return "(" + expr + " instanceof Float ? ((Float)" + expr + ").floatValue() : Float.parseFloat(" + expr + ".toString()))";
    }if (toType == Long.TYPE)
    {
      // For a long target a primitive source other than boolean is cast directly: ("n", int.class,
      // long.class) gives "(long)n".
      if ((fromType.isPrimitive()) && (fromType != Boolean.TYPE)) {
        return "(long)" + expr;
      }
      if ((numberClass != null ? numberClass : (numberClass = loadClassOrFail("java.lang.Number"))).isAssignableFrom(fromType)) {
        return expr + ".longValue()";
      }
      return "(" + expr + " instanceof Long ? ((Long)" + expr + ").longValue() : Long.parseLong(" + expr + ".toString()))";
    }if (toType == Double.TYPE)
    {
      if ((numberClass != null ? numberClass : (numberClass = loadClassOrFail("java.lang.Number"))).isAssignableFrom(fromType)) {
        return expr + ".doubleValue()";
      }
      return "(" + expr + " instanceof Double ? ((Double)" + expr + ").doubleValue() : Double.parseDouble(" + expr + ".toString()))";
    }if (toType == Byte.TYPE)
    {
      if ((numberClass != null ? numberClass : (numberClass = loadClassOrFail("java.lang.Number"))).isAssignableFrom(fromType)) {
        return expr + ".byteValue()";
      }
      return "(" + expr + " instanceof Byte ? ((Byte)" + expr + ").byteValue() : Byte.parseByte(" + expr + ".toString()))";
    }if (toType == Character.TYPE)
    {
      // A Character source is unboxed. Otherwise the text is read as a numeric character code, so
      // a string "65" yields (char)65.
      if ((characterClass != null ? characterClass : (characterClass = loadClassOrFail("java.lang.Character"))).isAssignableFrom(fromType)) {
        return expr + ".charValue()";
      }
      return "(" + expr + " instanceof Character ? ((Character)" + expr + ").charValue() : (char)Integer.parseInt(" + expr + ".toString()))";
    }if (toType == Short.TYPE)
    {
      if ((numberClass != null ? numberClass : (numberClass = loadClassOrFail("java.lang.Number"))).isAssignableFrom(fromType)) {
        return expr + ".shortValue()";
      }
      return "(" + expr + " instanceof Short ? ((Short)" + expr + ").shortValue() : Short.parseShort(" + expr + ".toString()))";
    }if (toType == Boolean.TYPE)
    {
      if ((booleanClass != null ? booleanClass : (booleanClass = loadClassOrFail("java.lang.Boolean"))).isAssignableFrom(fromType)) {
        return expr + ".booleanValue()";
      }
      // Boolean.valueOf gives true only for the text "true", ignoring case, and false for anything
      // else.
      return "(" + expr + " instanceof Boolean ? ((Boolean)" + expr + ").booleanValue() : Boolean.valueOf(" + expr + ".toString()).booleanValue())";
    }if (toType == (integerClass != null ? integerClass : (integerClass = loadClassOrFail("java.lang.Integer"))))
    {
      // Primitive sources are cast and then boxed, a boolean becomes 1 or 0 ("b", boolean.class,
      // Integer.class gives "new Integer(b ? 1 : 0)"), and objects are kept if they are already
      // Integer or else parsed from their text.
      if ((fromType.isPrimitive()) && (fromType != Boolean.TYPE)) {
        return "new Integer((int)" + expr + ")";
      }if (fromType == Boolean.TYPE) {
        return "new Integer(" + expr + " ? 1 : 0)";
      }
      return "(" + expr + " instanceof Integer ? (Integer)" + expr + " : new Integer(" + expr + ".toString()))";
    }if (toType == (floatClass != null ? floatClass : (floatClass = loadClassOrFail("java.lang.Float"))))
    {
      if ((fromType.isPrimitive()) && (fromType != Boolean.TYPE)) {
        return "new Float((float)" + expr + ")";
      }if (fromType == Boolean.TYPE) {
        return "new Float(" + expr + " ? 1f : 0f)";
      }
      return "(" + expr + " instanceof Float ? (Float)" + expr + " : new Float(" + expr + ".toString()))";
    }if (toType == (longClass != null ? longClass : (longClass = loadClassOrFail("java.lang.Long"))))
    {
      if ((fromType.isPrimitive()) && (fromType != Boolean.TYPE)) {
        return "new Long((long)" + expr + ")";
      }if (fromType == Boolean.TYPE) {
        return "new Long(" + expr + " ? 1l : 0l)";
      }
      return "(" + expr + " instanceof Long ? (Long)" + expr + " : new Long(" + expr + ".toString()))";
    }if (toType == (doubleClass != null ? doubleClass : (doubleClass = loadClassOrFail("java.lang.Double"))))
    {
      if ((fromType.isPrimitive()) && (fromType != Boolean.TYPE)) {
        return "new Double((double)" + expr + ")";
      }if (fromType == Boolean.TYPE) {
        return "new Double(" + expr + " ? 1d : 0d)";
      }
      return "(" + expr + " instanceof Double ? (Double)" + expr + " : new Double(" + expr + ".toString()))";
    }if (toType == (byteClass != null ? byteClass : (byteClass = loadClassOrFail("java.lang.Byte"))))
    {
      if ((fromType.isPrimitive()) && (fromType != Boolean.TYPE)) {
        return "new Byte((byte)" + expr + ")";
      }if (fromType == Boolean.TYPE) {
        return "new Byte(" + expr + " ? (byte)1 : (byte)0)";
      }
      return "(" + expr + " instanceof Byte ? (Byte)" + expr + " : new Byte(" + expr + ".toString()))";
    }if (toType == (characterClass != null ? characterClass : (characterClass = loadClassOrFail("java.lang.Character"))))
    {
      if ((fromType.isPrimitive()) && (fromType != Boolean.TYPE)) {
        return "new Character((char)" + expr + ")";
      }if (fromType == Boolean.TYPE) {
        return "new Character(" + expr + " ? (char)1 : (char)0)";
      }
      return "(" + expr + " instanceof Character ? (Character)" + expr + " : new Character((char)Integer.parseInt(" + expr + ".toString())))";
    }if (toType == (shortClass != null ? shortClass : (shortClass = loadClassOrFail("java.lang.Short"))))
    {
      if ((fromType.isPrimitive()) && (fromType != Boolean.TYPE)) {
        return "new Short((short)" + expr + ")";
      }if (fromType == Boolean.TYPE) {
        return "new Short(" + expr + " ? (short)1 : (short)0)";
      }
      return "(" + expr + " instanceof Short ? (Short)" + expr + " : new Short(" + expr + ".toString()))";
    }if (toType == (booleanClass != null ? booleanClass : (booleanClass = loadClassOrFail("java.lang.Boolean"))))
    {
      if ((fromType.isPrimitive()) && (fromType != Boolean.TYPE)) {
        // A numeric primitive is treated as false only when it equals zero: ("n", int.class,
        // Boolean.class) gives "(n == 0 ? Boolean.FALSE : Boolean.TRUE)".
        return "(" + expr + " == 0 ? Boolean.FALSE : Boolean.TRUE)";
      }if (fromType == Boolean.TYPE) {
        return "(" + expr + " ? Boolean.TRUE : Boolean.FALSE)";
      }
      return "(" + expr + " instanceof Boolean ? (Boolean)" + expr + " : Boolean.valueOf(" + expr + ".toString()))";
    }
    // Reached for targets that are neither primitives nor wrappers and cannot be assigned from
    // fromType, such as Integer to String.
    throw new IllegalArgumentException("Cannot convert from " + fromType + " to " + toType);
  }

  /**
   * Builds one term per field and joins them with " + ". With prefix "this.", {"id", "name"} and
   * {int.class, String.class} it gives "(int)this.id + (this.name == null ? 0 :
   * this.name.hashCode())", and no names gives "0".
   */
  public static String buildHashCodeExpression(String prefix, String[] names, Class[] types)
  {
    if (names.length == 0) {
      return "0";
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < names.length; i++)
    {
      if (i != 0)
        buffer.append(" + ");

      String name = names[i];
      Class type = types[i];

      if ((type == null) || (!type.isPrimitive()) || (type.isArray()))
      {
        buffer.append("(").append(prefix).append(name).append(" == null ? 0 : ").append(prefix).append(name).append(".hashCode())");
      }
      else
      {
        if (type == Boolean.TYPE)
        {
          buffer.append("(").append(prefix).append(name).append(" ? 1 : 0)");
        }
        else
        {
          // Primitives other than boolean are cast to int, so long and double values are cut to
          // int.
          buffer.append("(int)").append(prefix).append(name);
        }
      }
    }
    return buffer.toString();
  }

  /**
   * Only strings that contain a backslash are handed to StringUtils.replaceChar with a doubled
   * backslash as the replacement; other strings are returned as given.
   */
  public static String escapeBackslashes(String propertyValue)
  {
    if (propertyValue.indexOf('\\') >= 0)
    {
      propertyValue = StringUtils.replaceChar(propertyValue, '\\', "\\\\");
    }
    return propertyValue;
  }

  // Turns a sequence of JVM type descriptors into a comma-separated list of source type names.
  public static String descriptorsToParamList(String coded) {
    int start = 0;
    int pos = 0;
    int size = coded.length();
    StringBuffer buffer = new StringBuffer();
    boolean first = true;
    if (size < 0)
      throw new IllegalArgumentException("Invalid coded notation: " + coded);

    while (pos < size)
    {
      // A '[' moves pos on but leaves start where it is, so the array prefix stays part of the
      // item.
      if (coded.charAt(pos) == '[')
      {
        pos++;
        continue;
      }

      // An object descriptor runs up to its ';', while primitive codes are one character long.
      if (coded.charAt(pos) == 'L')
      {
        while ((pos < size) && (coded.charAt(pos) != ';')) {
          pos++;
        }
      }

      // The item runs from start through pos, so "I[Ljava/lang/String;J" yields "int,
      // java.lang.String[], long"; an empty input yields "".
      String item = coded.substring(start, pos + 1);
      if (!first)
        buffer.append(", ");

      first = false;
      buffer.append(toSourceName(item, 0));

      pos++;
      start = pos;
    }

    return buffer.toString();
  }
}
