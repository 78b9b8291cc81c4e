/*
 * Converts between Java primitives, their wrapper objects, strings, locales, big integers and
 * dates through overloaded static methods, one family per target type. Object arguments are
 * converted by formatting them with toString and parsing the text, so any object whose text is a
 * valid literal can be converted. Numeric-to-numeric overloads rely on Java widening or casting.
 * The methods read and write no shared state, and none calls another except toBoolean(Object),
 * which formats its argument and delegates to toBoolean(String).
 */
package com.norradex.util;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

/**
 * Provides a collection of routines for converting between objects and
 * primitives.
 */

public class ObjectUtils
{
  public static final Integer[] integerCache = new Integer[100];

  // toObject ///////////////////////////////////////////////////////////////
  public static final Object toObject( Object object )
  {
    return object;
  }

  public static final Object toObject( boolean value )
  {
    // Each call allocates a new wrapper instead of reusing a cached instance, so results compare
    // equal with equals but not with ==.
    return new Boolean( value );
  }

  public static final Object toObject( byte value )
  {
    return new Byte( value );
  }

  public static final Object toObject( short value )
  {
    return new Short( value );
  }

  public static final Object toObject( char value )
  {
    return new Character( value );
  }

  public static final Object toObject( int value )
  {
    return new Integer( value );
  }

  public static final Object toObject( float value )
  {
    return new Float( value );
  }

  public static final Object toObject( long value )
  {
    return new Long( value );
  }

  public static final Object toObject( double value )
  {
    return new Double( value );
  }

  // toInt //////////////////////////////////////////////////////////////////
  public static final int toInt( Object value )
  {
    // Works only when the object's text is a plain decimal integer: an Integer 42 gives 42, but a
    // Double 3.5 formats as "3.5" and throws NumberFormatException, and null throws
    // NullPointerException.
    return Integer.parseInt( value.toString() );
  }

  public static final int toInt( String value )
  {
    return Integer.parseInt( value );
  }

  public static final int toInt( boolean value )
  {
    if ( value )
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }

  public static final int toInt( int value )
  {
    return value;
  }

  public static final int toInt( char value )
  {
    // Returns the UTF-16 code unit rather than a parsed digit, so 'A' gives 65 and '7' gives 55.
    return value;
  }

  public static final int toInt( short value )
  {
    return value;
  }

  public static final int toInt( float value )
  {
    // The cast truncates toward zero, so 2.9f gives 2 and -2.9f gives -2; NaN gives 0, and
    // out-of-range values clamp to the int limits.
    return (int)value;
  }

  public static final int toInt( double value )
  {
    return (int)value;
  }

  public static final int toInt( long value )
  {
    // Narrowing keeps only the low 32 bits, so 4294967297L gives 1 and 2147483648L gives
    // -2147483648.
    return (int)value;
  }

  public static final int toInt( byte value )
  {
    return value;
  }

  // toLong //////////////////////////////////////////////////////////////////
  public static final long toLong( Object value )
  {
    // Follows the same text-based rule as toInt(Object), but accepts the wider long range.
    return Long.parseLong( value.toString() );
  }

  public static final long toLong( String value )
  {
    return Long.parseLong( value );
  }

  public static final long toLong( boolean value )
  {
    if ( value )
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }

  public static final long toLong( int value )
  {
    return value;
  }

  public static final long toLong( char value )
  {
    return value;
  }

  public static final long toLong( short value )
  {
    return value;
  }

  public static final long toLong( float value )
  {
    return (long)value;
  }

  public static final long toLong( double value )
  {
    return (long)value;
  }

  public static final long toLong( long value )
  {
    return value;
  }

  public static final long toLong( byte value )
  {
    return value;
  }

  // toDouble //////////////////////////////////////////////////////////////////
  public static final double toDouble( Object value )
  {
    // Double.parseDouble also accepts forms such as "1e3" (1000.0), "NaN" and "Infinity", and
    // tolerates surrounding whitespace.
    return Double.parseDouble( value.toString() );
  }

  public static final double toDouble( String value )
  {
    return Double.parseDouble( value );
  }

  public static final double toDouble( boolean value )
  {
    if ( value )
    {
      return 1.0;
    }
    else
    {
      return 0.0;
    }
  }

  public static final double toDouble( int value )
  {
    return value;
  }

  public static final double toDouble( char value )
  {
    return value;
  }

  public static final double toDouble( short value )
  {
    return value;
  }

  public static final double toDouble( float value )
  {
    return value;
  }

  public static final double toDouble( long value )
  {
    // Longs beyond 2^53 in magnitude may round, for example 9007199254740993L becomes
    // 9007199254740992.0.
    return value;
  }

  public static final double toDouble( double value )
  {
    return value;
  }

  public static final double toDouble( byte value )
  {
    return value;
  }

  // toBoolean //////////////////////////////////////////////////////////////
  public static final boolean toBoolean( Object value )
  {
    if ( value == null )
    {
      return false;
    }
    else
    {
      // Non-boolean objects go through their text, so an Integer 1 formats as "1" and yields
      // false; only text equal to "true", ignoring case, yields true.
      return toBoolean( value.toString() );
    }
  }

  public static final boolean toBoolean( String value )
  {
    // The call is made on the literal, so a null argument yields false instead of throwing.
    return "true".equalsIgnoreCase( value );
  }

  public static final boolean toBoolean( boolean value )
  {
    return value;
  }

  public static final boolean toBoolean( int value )
  {
    if ( value == 0 )
    {
      return false;
    }
    return true;
  }

  public static final boolean toBoolean( char value )
  {
    if ( value == 0 )
    {
      return false;
    }
    return true;
  }

  public static final boolean toBoolean( short value )
  {
    if ( value == 0 )
    {
      return false;
    }
    return true;
  }

  public static final boolean toBoolean( float value )
  {
    // NaN compares unequal to zero and so yields true, while -0.0f equals zero and yields false.
    if ( value == 0 )
    {
      return false;
    }
    return true;
  }

  public static final boolean toBoolean( double value )
  {
    if ( value == 0 )
    {
      return false;
    }
    return true;
  }

  public static final boolean toBoolean( long value )
  {
    if ( value == 0 )
    {
      return false;
    }
    return true;
  }

  public static final boolean toBoolean( byte value )
  {
    if ( value == 0 )
    {
      return false;
    }
    return true;
  }

  // toString //////////////////////////////////////////////////////////////
  public static final String toString( Object value )
  {
    // Unlike String.valueOf, null stays null instead of becoming the text "null".
    return value == null ? null : value.toString();
  }

  public static final String toString( boolean value )
  {
    return String.valueOf( value );
  }

  public static final String toString( byte value )
  {
    return String.valueOf( value );
  }

  public static final String toString( short value )
  {
    return String.valueOf( value );
  }

  public static final String toString( char value )
  {
    return String.valueOf( value );
  }

  public static final String toString( int value )
  {
    return String.valueOf( value );
  }

  public static final String toString( float value )
  {
    return String.valueOf( value );
  }

  public static final String toString( long value )
  {
    return String.valueOf( value );
  }

  public static final String toString( double value )
  {
    return String.valueOf( value );
  }

  /**
   * Builds the language plus an underscore and the country, e.g. Locale("en", "US") gives "en_US";
   * a country that is not exactly two characters, such as a three-digit region code, is dropped,
   * giving "en".
   */
  public static String toString( Locale aLocale )
  {
    StringBuffer buf = new StringBuffer();
    buf.append( aLocale.getLanguage() );
    String country = aLocale.getCountry();

    // country should be any 2 character length country code.
    if ( country != null && country.length() == 2 )
    {
      buf.append( '_' );
      buf.append( country );
    }

    // the variant is not included.

    return buf.toString();
  }

  public static Locale toLocale( String localeString )
  {
    if ( localeString == null )
    {
      return null;
    }

    // Accepts only the two shapes toString(Locale) produces; the character at index 2 is not
    // checked, so "en-US" parses the same as "en_US", and any other length returns null.
    if ( localeString.length() == 2 )
    {
      return new Locale( localeString, "" );
    }
    else if ( localeString.length() == 5 )
    {
      return new Locale( localeString.substring( 0, 2 ), localeString.substring( 3, 5 ) );
    }
    else
    {
      return null;
    }

  }

  public static java.math.BigInteger toBigInteger( String theString )
  {
    if ( theString == null )
    {
      return null;
    }

    // Malformed digits throw NumberFormatException; only null is mapped to null.
    return new java.math.BigInteger( theString );
  }

  public static java.util.Date toDate( Timestamp theTimestamp )
  {
    if ( theTimestamp == null )
    {
      return null;
    }

    // Copies the millisecond time into a plain Date, so sub-millisecond nanoseconds are lost and
    // the result is no longer a Timestamp.
    return new Date( theTimestamp.getTime() );
  }

}
