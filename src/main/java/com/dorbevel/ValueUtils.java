/*
 * Static helpers for moving simple values between Java objects, strings and byte arrays, plus bean
 * property access and a few small caches. typeIndexOf maps a class to a numeric type code, which
 * writeValue and readValue then use to pick a fixed big-endian byte layout. readValue returns no
 * offset, so callers must track how many bytes each code occupies. convertStringToType turns text
 * into wrapper objects, and setBeanProperty uses it before calling a setter. Several static fields
 * are filled lazily on first use and then reused.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ValueUtils {

  // cache of Integer instances for the values -20 to 79
  private final static Integer[] integerCache = new Integer[100];

  /**
   * Created once by emptyMap and shared by every later caller; the unmodifiable wrapper rejects
   * writes.
   */
  private static Map emptyMapCache;

  /**
   * Created once by emptySet and shared in the same way as the empty map.
   */
  private static Set emptySetCache;

  /**
   * Returns the type code used by writeValue and readValue: 1 int, 2 float, 3 long, 4 double, 5
   * boolean, 6 byte, 7 short, 8 char, 9 String, 10 anything else. A primitive class and its
   * wrapper map to the same code, so Integer.TYPE and Integer.class both give 1.
   */
  public static int typeIndexOf (Class type) {
    Class integerArrayClass = ValueUtils.integerArrayClass;

    if (integerArrayClass == null) {
        // loadClass with array false returns the component type, so this field ends up holding
        // java.lang.Integer itself; storing it lets later calls skip the lookup.
        integerArrayClass = ValueUtils.loadClass("[Ljava.lang.Integer;", false);
        ValueUtils.integerArrayClass=integerArrayClass;
    }

    if (type == integerArrayClass || type == Integer.TYPE) {
      return 1;
    }

    Class floatArrayClass = ValueUtils.floatArrayClass;

    if (floatArrayClass == null) {
        floatArrayClass = ValueUtils.loadClass("[Ljava.lang.Float;", false);
        ValueUtils.floatArrayClass=floatArrayClass;
    }

    if (type == floatArrayClass || type == Float.TYPE) {
      return 2;
    }

    Class longArrayClass = ValueUtils.longArrayClass;

    if (longArrayClass == null) {
        longArrayClass  = ValueUtils.loadClass("[Ljava.lang.Long;", false);
        ValueUtils.longArrayClass=longArrayClass;
    }

    if (type == longArrayClass || type == Long.TYPE) {
      return 3;
    }

    Class doubleArrayClass = ValueUtils.doubleArrayClass;

    if (doubleArrayClass == null) {
        doubleArrayClass  = ValueUtils.loadClass("[Ljava.lang.Double;", false);
        ValueUtils.doubleArrayClass=doubleArrayClass;
    }

    if (type == doubleArrayClass || type ==Double.TYPE) {
      return 4;
    }

    Class byteArrayClass = ValueUtils.byteArrayClass;

    if (byteArrayClass == null) {
        byteArrayClass = ValueUtils.loadClass("[Ljava.lang.Byte;", false);
        ValueUtils.byteArrayClass=byteArrayClass;
    }

    if (type == byteArrayClass || type ==Byte.TYPE) {
      return 6;
    }

    Class shortArrayClass = ValueUtils.shortArrayClass;

    if (shortArrayClass == null) {
        shortArrayClass = ValueUtils.loadClass("[Ljava.lang.Short;", false);
        ValueUtils.shortArrayClass=shortArrayClass;
    }

    if (type == shortArrayClass || type ==Short.TYPE) {
      return 7;
    }

    Class charArrayClass = ValueUtils.charArrayClass;

    if (charArrayClass == null) {
        charArrayClass = ValueUtils.loadClass("[Ljava.lang.Character;", false);
        ValueUtils.charArrayClass=charArrayClass;
    }

    if (type == charArrayClass || type ==Character.TYPE) {
      return 8;
    }

    Class booleanArrayClass = ValueUtils.booleanArrayClass;

    if (booleanArrayClass == null) {
        booleanArrayClass = ValueUtils.loadClass("[Ljava.lang.Boolean;", false);
        ValueUtils.booleanArrayClass=booleanArrayClass;
    }

    // Boolean is tested after Character yet maps to 5; the order of tests does not matter because
    // each compares against a distinct class.
    if ( type == booleanArrayClass || type == Boolean.TYPE) {
      return 5;
    }

    Class stringArrayClass = ValueUtils.stringArrayClass;

    if (stringArrayClass == null) {
        stringArrayClass = ValueUtils.loadClass("[Ljava.lang.String;", false);
        ValueUtils.stringArrayClass=stringArrayClass;
    }

    if (type == stringArrayClass) {
      return 9;
    }

    // Code 10 has no byte layout: writeValue leaves the offset unchanged and readValue returns
    // null for it.
    return 10;
  }

  /**
   * Writes value at offset using the layout for typeIndex and returns the offset just past it, so
   * consecutive calls can be chained. Codes 1 and 2 take 4 bytes, 3 and 4 take 8, 5 and 6 take 1,
   * and 7 and 8 take 2. Codes 9, 10 and unknown codes write nothing. A null value is written as
   * zero or false.
   */
  public static int writeValue (int typeIndex,byte[] data,int offset,Object value) {

      switch (typeIndex) {

      case 1: {
          int i;
          if (value==null)
              i=0;
          else
              i=((Number) value).intValue();
          // Most significant byte first, so 258 becomes 0, 0, 1, 2.
          data[offset] = (byte)(i >> 24);
          data[1+offset]  = (byte)(i >> 16);
          data[2+offset]  = (byte)(i >> 8);
          data[3+offset]  = (byte)i;
          offset+=4;
          break; }

      case 2: {
          float f;
          if (value==null)
              f=0;
          else
              f=((Number) value).floatValue();
          // Stores the float's bit pattern so readValue can rebuild the same value with
          // intBitsToFloat.
          int i = Float.floatToIntBits(f);
          data[offset]  = (byte)(i >> 24);
          data[1+offset]  = (byte)(i >> 16);
          data[2+offset]  = (byte)(i >> 8);
          data[3+offset]  = (byte) i;
          offset+=4;
          break; }

      case 3:  {
          long l;
          if (value == null)
              l=0;
          else
              l=((Number) value).longValue();
          IOUtils.writeLongToArray(data, offset, l);
          offset+=8;
          break; }

      case 4:  {
          double d;
          if (value == null)
              d=0;
          else
              d=((Number) value).doubleValue();
          // A double is written as its 64-bit pattern through the same long writer used for code
          // 3.
          IOUtils.writeLongToArray (data, offset, Double.doubleToLongBits(d));
          offset+=8;
          break; }

      case 5: {
          int i;
          if (value == null)
              i=0;
          else
              i= ((Boolean) value).booleanValue() ? 1 : 0;
          // True is stored as 1 and false as 0.
          data[offset] =(byte)i;
          offset++;
          break; }

      case 6: {
          byte b;
          if (value == null)
              b=0;
          else
              b=((Number) value).byteValue();
          data[offset] = b;
          offset++;
          break; }

      case 7: {
          short s;
          if (value == null)
              s=0;
          else
              s=((Number) value).shortValue ();
          // Shorts and chars take two bytes, high byte first; the character 'A' (65) becomes 0,
          // 65.
          data[offset]=(byte)(s>>8);
          data[1+offset]=(byte)s;
          offset+=2;
          break;}

      case 8:
          char c;
          if (value == null)
              c=0;
          else
              c=((Character) value).charValue ();
          data[offset]=(byte)(c>>8);
          data[1+offset]=(byte)c;
          offset+=2;
          break;

      }
      return offset;
  }

  /**
   * Reads one value of the given type starting at offset without reporting how many bytes it
   * consumed; the caller applies the same sizes that writeValue advances by. Code 10 and unknown
   * codes give null.
   */
  public static Object readValue (int typeIndex,byte[] data,int offset) throws IOException {
      switch (typeIndex) {
      case 1:
          // Goes through valueOfInt so values from -20 to 79 come back as shared instances.
          return ValueUtils.valueOfInt(IOUtils.readIntFromArray(data,offset));

      case 2:
          return new Float (Float.intBitsToFloat(IOUtils.readIntFromArray(data,offset)));

      case 3:
          return new Long (IOUtils.readLongFromArray (data,offset));

      case 4:
          return new Double (Double.longBitsToDouble (IOUtils.readLongFromArray(data,offset)));

      case 5:
          // Any non-zero byte reads as true, not just 1.
          return data[offset]!=0 ? Boolean.TRUE : Boolean.FALSE;

      case 6:
          return new Byte(data[offset]);

      case 7:
          return new Short(IOUtils.readShortFromArray(data,offset));

      case 8:
          return new Character((char)IOUtils.readShortFromArray(data,offset));

      case 9: {
          // The string is read from a stream over the array beginning at offset, in whatever
          // format IOUtils.readString expects.
          InputStream in = new ByteArrayInputStream (data,offset,data.length);
          return IOUtils.readString (in); }
      }
      return null;
  }

  /**
   * Two nulls are equal, a null against a non-null is not, and otherwise the first argument's
   * equals decides.
   */
  public final static boolean equalsNullSafe(Object one, Object other) {
    if (one == null) {
      return other == null;
    }
    else {
      return one.equals(other);
    }
  }

  /**
   * Converts the given string to either a java.lang.String instance or one
   * of the otherwise primitive java wrapper type classes.
   */
  public final static Object convertStringToType(String value, String  typeName) {
    // A null value stays null whatever type is asked for; a null typeName means String, so the
    // text is returned unchanged.
    if (value == null) return null;

    if (typeName == null || typeName.equals("java.lang.String")) {
      return value;
    }
    else if (typeName.equals("java.lang.Integer") || typeName.equals("int")) {
      try {
        return Integer.valueOf(value);
      }
      catch (NumberFormatException e) {
        throw new IllegalArgumentException ("Invalid Integer value");
      }
    }
    else if (typeName.equals("java.lang.Float") || typeName.equals("float")) {
      try {
        return Float.valueOf(value);
      }
      catch (NumberFormatException e) {
        throw new IllegalArgumentException ("Invalid Float value");
      }
    }
    else if (typeName.equals("java.lang.Long") || typeName.equals("long")) {
      try {
        return Long.valueOf(value);
      }
      catch (NumberFormatException e) {
        throw new IllegalArgumentException ("Invalid Long value");
      }
    }
    else if (typeName.equals("java.lang.Double") || typeName.equals("double")) {
      try {
        return Double.valueOf(value);
      }
      catch (NumberFormatException e) {
        throw new IllegalArgumentException ("Invalid Double value");
      }
    }
    else if (typeName.equals("java.lang.Character") || typeName.equals("char")) {
      // A char must be exactly one character long, so "ab" and "" are both rejected.
      if (value.length() != 1) {
        throw new IllegalArgumentException ("Invalid Character value");
      }
      else {
        return new Character(value.charAt(0));
      }
    }
    else if (typeName.equals("java.lang.Byte") || typeName.equals("byte")) {
      try {
        return Byte.valueOf(value);
      }
      catch (NumberFormatException e) {
        throw new IllegalArgumentException ("Invalid Byte value");
      }
    }
    else if (typeName.equals("java.lang.Short") || typeName.equals("short")) {
      try {
        return Short.valueOf(value);
      }
      catch (NumberFormatException e) {
        throw new IllegalArgumentException ("Invalid Short value");
      }
    }
    else if (typeName.equals("java.lang.Boolean") || typeName.equals("boolean")) {
      try {
        // Boolean.valueOf gives true only for "true" in any letter case; all other text gives
        // false.
        return Boolean.valueOf(value);
      }
      catch (NumberFormatException e) {
        throw new IllegalArgumentException ("Invalid Boolean value");
      }
    }
    else {
      // Any other type name is rejected, with the name included in the message.
      throw new IllegalArgumentException ("Invalid attribute type: " + typeName);
    }
  }

  /**
   * Finds the first writable property whose name matches propName, exactly or ignoring case,
   * converts value to the setter's single parameter type and invokes the setter. If nothing
   * matches, non-lenient mode throws with the writable names seen, and lenient mode returns
   * silently.
   */
  public static void setBeanProperty(Object bean, String propName, String value, boolean caseSensitive, boolean lenient)
    throws IllegalArgumentException, IntrospectionException,IllegalAccessException, InvocationTargetException {

    BeanInfo info = Introspector.getBeanInfo(bean.getClass());
    PropertyDescriptor[] properties = info.getPropertyDescriptors();
    List propertyNames = new ArrayList();

    for (int i = 0; i < properties.length; i++) {
      if (properties[i].getWriteMethod() != null) {
        if ((caseSensitive && properties[i].getName().equals(propName)) || (!caseSensitive && properties[i].getName().equalsIgnoreCase(propName))) {
          Method writeMethod = properties[i].getWriteMethod();
          // For a primitive setter the parameter type name is e.g. "int", which
          // convertStringToType accepts alongside the wrapper name.
          Object convertedValue = convertStringToType(value, writeMethod.getParameterTypes()[0].getName());
          writeMethod.invoke(bean, convertedValue);
          return;
        } else {
          propertyNames.add(properties[i].getName());
        }
      }
    }
    if (!lenient)  {
      throw new IllegalArgumentException("No such property: " + propName + ", existing writable properties are: " + propertyNames);
    }
  }

  /**
   * Mirrors setBeanProperty for readable properties: invokes the matching getter and returns its
   * result through String.valueOf. It returns null when the getter returns null or, in lenient
   * mode, when no property matches.
   */
  public static String getBeanProperty(Object bean, String propName, boolean caseSensitive, boolean lenient)
    throws IllegalArgumentException, IntrospectionException,IllegalAccessException, InvocationTargetException {

    BeanInfo info = Introspector.getBeanInfo(bean.getClass());
    PropertyDescriptor[] properties = info.getPropertyDescriptors();
    List propertyNames = new ArrayList();

    for (int i = 0; i < properties.length; i++) {
      if (properties[i].getReadMethod() != null) {
        if ((caseSensitive && properties[i].getName().equals(propName)) || (!caseSensitive && properties[i].getName().equalsIgnoreCase(propName))) {
          Method readMethod = properties[i].getReadMethod();
          Object prop =  readMethod.invoke(bean);
          if (prop == null) {
            return null;
          }
          return String.valueOf(prop);
        } else {
          propertyNames.add(properties[i].getName());
        }
      }
    }
    if (!lenient)  {
        throw new IllegalArgumentException("No such property: " + propName + ", existing writable properties are: " + propertyNames);
    } else {
      return null;
    }
  }

  /**
   * Reads one serialized object from the byte array by delegating to the stream variant.
   */
  public static Object deserialize(byte[] data, ClassLoader loader) throws IOException, ClassNotFoundException {
    return ValueUtils.deserialize(new ByteArrayInputStream(data), loader);
  }

  public static Object deserialize(InputStream in, ClassLoader loader) throws IOException, ClassNotFoundException {
    // Wraps the stream in a ClassLoaderObjectInputStream built with the given loader and reads a
    // single object; the stream is not closed here.
    return new ClassLoaderObjectInputStream(in, loader).readObject();
  }

  /**
   * Creates a single string representation for a locale such as
   * "en_US" or "de".
   */
  public static String localeToString(Locale locale) {
    // Locale("en", "US") yields "en_US"; a locale with no country yields just "en".
    StringBuffer localeValue = new StringBuffer();
    localeValue.append(locale.getLanguage());

    String country = locale.getCountry();
    // Only a two-character country is appended; a country of any other length is dropped.
    if (country != null && country.length() == 2) {
      localeValue.append('_');
      localeValue.append(country);
    }
    return localeValue.toString();
  }

  /**
   * Turns a single string representation such as "en_US" or "de" into
   * an actual locale.
   */
  public static Locale stringToLocale(String locale) {
    if (locale == null) return null;
    // Reverses localeToString: two characters give a language-only locale, and five give the
    // language from positions 0-1 and the country from 3-4, e.g. "de_AT". The character at
    // position 2 is not checked, and any other length returns null.
    if (locale.length() == 2) {
      return new Locale(locale, "");
    }
    else if (locale.length() == 5) {
      return new Locale(locale.substring(0, 2), locale.substring(3, 5));
    }
    return null;
  }

  public static Object defaultValueForType(Class clazz) {
    Object tmpResult = null;

    // Primitives get their zero value or FALSE; reference types and void fall through and return
    // null.
    if (clazz.isPrimitive()) {
      if (clazz == Integer.TYPE) {
        tmpResult = new Integer(0);
      } else if (clazz == java.lang.Float.TYPE) {
        tmpResult = new Float(0.0f);
      } else if (clazz == java.lang.Long.TYPE) {
        tmpResult = new Long(0L);
      } else if (clazz == java.lang.Double.TYPE) {
        tmpResult = new Double(0.0D);
      } else if (clazz == Byte.TYPE) {
        tmpResult = new Byte((byte) 0);
      } else if (clazz == Character.TYPE) {
        tmpResult = new Character((char) 0);
      } else if (clazz == Short.TYPE) {
        tmpResult = new Short((short) 0);
      } else if (clazz == Boolean.TYPE) {
        tmpResult = Boolean.FALSE;
      }
    }

    return tmpResult;
  }

  /**
   * Values from -20 to 79 are shifted by 20 into the 100-slot cache and created on first request,
   * so 5 uses slot 25 and is reused after that; anything outside the range gets a fresh Integer.
   */
  public static final Integer valueOfInt (int value) {
    if (value<-20 || value>=80) {
      return new Integer(value);
    }
    value += 20;
    Integer result = integerCache[value];
    if (result == null) {
      result = integerCache[value] = new Integer (value - 20);
    }
    return result;
  }

  /**
   * Drains the iterator into a new ArrayList, leaving the iterator exhausted.
   */
  public static final List toList(Iterator values) {
    List copy = new ArrayList();

    while (values.hasNext()) {
      copy.add(values.next());
    }
    return copy;
  }

  /**
   * Creates one unmodifiable empty map on the first call and returns that same instance on every
   * later call.
   */
  public static Map emptyMap() {
    if (emptyMapCache == null)
        emptyMapCache = Collections.unmodifiableMap (new HashMap());
    return emptyMapCache;
  }

  public static Set emptySet() {
    if (emptySetCache == null)
        emptySetCache = Collections.unmodifiableSet (new HashSet());
    return emptySetCache;
  }

  /**
   * Any Number is narrowed with intValue, so 2.9 gives 2; null and non-numbers give defaultValue.
   */
  public static int toIntOrDefault(Object object, int defaultValue) {
    if (object instanceof Number) {
      return ((Number) object).intValue();
    }
    return defaultValue;
  }

  public static long toLongOrDefault(Object object, long defaultValue) {
    if (object instanceof Number) {
      return ((Number) object).longValue();
    }
    return defaultValue;
  }

    /**
     * Advances a fresh iterator index times and returns the next element, so the result follows
     * the set's own iteration order. An index at or beyond the size makes the iterator throw
     * NoSuchElementException.
     */
    public static Object getElementAt(Set set,int index) {
        Iterator it=set.iterator();
        for(int i=0;i<index;i++) {
            it.next();
        }
        return it.next();
    }

    /**
     * Matches names exactly and case-sensitively across the bean's descriptors, returning null if
     * none matches.
     */
    public static PropertyDescriptor findPropertyDescriptor(BeanInfo info,String name) {
        PropertyDescriptor[] descriptors=info.getPropertyDescriptors();
        for(int i=0;i<descriptors.length;i++) {
            if(descriptors[i].getName().equals(name)) {
                return descriptors[i];
            }
        }

        return null;
    }


  /**
   * This field and the ones below are filled lazily by typeIndexOf; loadClass stores the component
   * type here, e.g. java.lang.Integer.
   */
  static Class integerArrayClass;

  static Class floatArrayClass;

  static Class longArrayClass;

  static Class doubleArrayClass;

  static Class byteArrayClass;

  static Class shortArrayClass;

  static Class charArrayClass;

  static Class booleanArrayClass;

  static Class stringArrayClass;

  /**
   * Resolves className with Class.forName, and when array is false returns the array's component
   * type instead. A missing class surfaces as NoClassDefFoundError.
   */
  static Class loadClass(String className,boolean array) {
    try {
      Class tmp=Class.forName(className);
      if (!array)
          tmp=tmp.getComponentType();
      return tmp;
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
