/*
 * Static helpers for converting between primitives, wrappers, strings, locales and dates, and for
 * reading and writing JavaBean properties by name. setProperty and getProperty find a property
 * through Introspector descriptors. setProperty turns its text value into the setter's parameter
 * type with parseValue, and getProperty turns the getter's result into text with toString(Object).
 * The class also keeps shared static state: a lazily filled Integer cache used by cachedInteger,
 * and lazily created unmodifiable empty Set and Map instances.
 */
package com.dorbevel.util;

import com.dorbevel.LoaderObjectInputStream;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ObjectUtils
{
    // Cache of Integer instances for the values -20 .. 79
    public static final Integer[] integerCache = new Integer[ 100 ];
    /**
     * Null until getEmptyMap first runs, then returned by every later call.
     */
    public static Map emptyMap;
    /**
     * Null until getEmptySet first runs, then returned by every later call.
     */
    public static Set emptySet;
     
    /**
     * Drains the iterator into a new ArrayList in iteration order, leaving the iterator exhausted.
     */
    public static final List toList( Iterator iter )
    {
	List  result = new ArrayList();
	
        while( iter.hasNext() )
        {
	    result.add( iter.next() );
        }
        
        return result;
    }
     
    /**
     * Sets the writable property whose name equals property (exactly, or ignoring case when
     * exactName is false), converting value with parseValue to the setter's first parameter type.
     * Only the first matching descriptor is used. When nothing matches, silent true makes the call
     * a no-op; otherwise an IllegalArgumentException lists every writable property name.
     * Exceptions from introspection, access or the setter itself propagate.
     */
    public static void setProperty( Object bean, String property, String value, boolean exactName, boolean silent )
        throws IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException
    {            
        PropertyDescriptor[] propertyDescriptors = Introspector.getBeanInfo( bean.getClass() ).getPropertyDescriptors();
        List existingPropertyNames = new ArrayList();
        
        for ( int i = 0; i < propertyDescriptors.length; i++ )
        {
            // Read-only properties, such as the "class" property every bean reports, are neither
            // matched nor listed.
            if ( propertyDescriptors[ i ].getWriteMethod() == null ) continue;
            
            if ( ( exactName && propertyDescriptors[ i ].getName().equals( property ) ) ||
        	 ( !exactName && propertyDescriptors[ i ].getName().equalsIgnoreCase( property ) ) )
            {
                Method m = propertyDescriptors[ i ].getWriteMethod();
                // The type name is in Class.getName form, e.g. "int" for a primitive setter and
                // "java.lang.Integer" for a wrapper one, and parseValue accepts both.
                Object v = parseValue( value, m.getParameterTypes()[ 0 ].getName() );
             
                m.invoke( bean, v );
                return;
            }
            
            // Only non-matching writable properties reach here, so after the loop this holds all
            // writable names for the error message.
            existingPropertyNames.add( propertyDescriptors[ i ].getName() );
        }
        
        if ( !silent )
	{
	    throw new IllegalArgumentException( "No such property: " + property + ", existing writable properties are: " + existingPropertyNames );
	}
    }
    
    /**
     * Converts through the object's text form, so Integer 7 and the string "7" both give 7; null
     * throws NullPointerException and non-numeric text throws NumberFormatException.
     */
    public static final int toInt( Object obj )                { return Integer.parseInt( obj.toString() ); } 
    public static final int toInt( String str )                { return Integer.parseInt( str ); } 
    public static final int toInt( boolean b )                 { return b ? 1 : 0; } 
    public static final int toInt( int i )                     { return i; }
    public static final int toInt( char c )                    { return (int)c; } 
    public static final int toInt( short s )                   { return (int)s; } 
    /**
     * The narrowing cast truncates toward zero, so 3.9f gives 3 and -3.9f gives -3; out-of-range
     * values clamp to the int limits and NaN gives 0.
     */
    public static final int toInt( float f )                   { return (int)f; } 
    public static final int toInt( double d )                  { return (int)d; } 
    /**
     * Keeps only the low 32 bits, so 4294967297L gives 1.
     */
    public static final int toInt( long l )                    { return (int)l; } 
    public static final int toInt( byte b )                    { return (int)b; } 

    public static final long toLong( Object obj )              { return Long.parseLong( obj.toString() ); } 
    public static final long toLong( String str )              { return Long.parseLong( str ); } 
    public static final long toLong( boolean b )               { return b ? 1L : 0L; } 
    public static final long toLong( int i )                   { return (long)i; }
    public static final long toLong( char c )                  { return (long)c; } 
    public static final long toLong( short s )                 { return (long)s; } 
    public static final long toLong( float f )                 { return (long)f; } 
    public static final long toLong( double d )                { return (long)d; } 
    public static final long toLong( long l )                  { return l;       } 
    public static final long toLong( byte b )                  { return (long)b; } 
    
    public static final double toDouble( Object obj )          { return Double.parseDouble( obj.toString() ); } 
    public static final double toDouble( String str )          { return Double.parseDouble( str ); } 
    public static final double toDouble( boolean b )           { return b ? 1.0 : 0.0; } 
    public static final double toDouble( int i )               { return (double)i; }
    public static final double toDouble( char c )              { return (double)c; } 
    public static final double toDouble( short s )             { return (double)s; } 
    public static final double toDouble( float f )             { return (double)f; } 
    public static final double toDouble( double d )            { return d; } 
    public static final double toDouble( long l )              { return (double)l; } 
    public static final double toDouble( byte b )              { return (double)b; } 
    
    /**
     * Null gives false instead of throwing; any other object is true only if its text is "true"
     * ignoring case.
     */
    public static final boolean toBoolean( Object obj )        { return obj == null ? false : toBoolean( obj.toString() ); } 
    /**
     * "TRUE" and "True" give true; "yes", "1", "" and null give false.
     */
    public static final boolean toBoolean( String str )        { return "true".equalsIgnoreCase( str ); } 
    public static final boolean toBoolean( boolean b )         { return b; } 
    /**
     * Any nonzero value is true, so both -1 and 2 give true.
     */
    public static final boolean toBoolean( int i )             { return i == 0 ? false : true; }
    public static final boolean toBoolean( char c )            { return c == 0 ? false : true; } 
    public static final boolean toBoolean( short s )           { return s == 0 ? false : true; } 
    public static final boolean toBoolean( float f )           { return f == 0 ? false : true; } 
    public static final boolean toBoolean( double d )          { return d == 0 ? false : true; } 
    public static final boolean toBoolean( long l )            { return l == 0 ? false : true; } 
    public static final boolean toBoolean( byte b )            { return b == 0 ? false : true; } 
    
    /**
     * Null passes through as null rather than "null", so getProperty returns null for a null
     * getter result.
     */
    public static final String toString( Object obj )          { return obj == null ? null : obj.toString(); } 
    public static final String toString( boolean b )           { return String.valueOf( b ); } 
    public static final String toString( byte b )              { return String.valueOf( b ); } 
    public static final String toString( short s )             { return String.valueOf( s ); } 
    public static final String toString( char c )              { return String.valueOf( c ); } 
    public static final String toString( int i )               { return String.valueOf( i ); } 
    public static final String toString( float f )             { return String.valueOf( f ); } 
    public static final String toString( long l )              { return String.valueOf( l ); } 
    public static final String toString( double d )            { return String.valueOf( d ); } 

    /**
     * Builds "language_COUNTRY", e.g. Locale("en","US") gives "en_US". The country is added only
     * when it is exactly two characters, so an empty country or a three-digit region code yields
     * just "en". This is the shape toLocale parses back.
     */
    public static String toString( Locale l )
    {
	StringBuffer result = new StringBuffer();
	result.append( l.getLanguage() );
	
	String country = l.getCountry();
	
	if ( (country != null) && (country.length() == 2) )
	{
	    result.append( '_' );
	    result.append( country );
	}
	
	return result.toString();
    }
    
    public static Date toDate( Timestamp timestamp )
    {
	// Copies the millisecond time into a plain Date; the Timestamp's precision finer than a
	// millisecond is not carried over.
	return timestamp == null ? null : new Date( timestamp.getTime() );
    }
    
    public static final Object toObject( Object obj )          { return obj; } 
    /**
     * Each call allocates a new wrapper instead of using the valueOf caches.
     */
    public static final Object toObject( boolean b )           { return new Boolean( b ); } 
    public static final Object toObject( byte b )              { return new Byte( b ); } 
    public static final Object toObject( short s )             { return new Short( s ); } 
    public static final Object toObject( char c )              { return new Character( c ); } 
    public static final Object toObject( int i )               { return new Integer( i ); } 
    public static final Object toObject( float f )             { return new Float( f ); } 
    public static final Object toObject( long l )              { return new Long( l ); } 
    public static final Object toObject( double d )            { return new Double( d ); } 
    
    /**
     * Reads one object from in through a LoaderObjectInputStream built with loader; the wrapper
     * stream is neither returned nor closed here.
     */
    public static Object readObjectWithLoader( InputStream in, ClassLoader loader )
	throws IOException, ClassNotFoundException
    {
	LoaderObjectInputStream os = new LoaderObjectInputStream( in, loader );
	return os.readObject();
    }   
    
    /**
     * Converts str to the type whose Class.getName form is actParamType, e.g. ("42","int") gives
     * Integer 42 and ("x","char") gives Character 'x'. Primitive and wrapper names give the same
     * wrapper result. An unparsable number, char text that is not exactly one character, or an
     * unlisted type such as "java.util.Date" throws IllegalArgumentException.
     */
    public static final Object parseValue( String str, String actParamType )
    {
	// Null text stays null whatever the type, even a primitive one.
	if ( str == null ) return null;
	
	// With no type given, the text is returned unchanged.
	if ( actParamType == null ) return str;

	if ( actParamType.equals( "java.lang.String" ) ) return str;
	if ( actParamType.equals( "java.lang.Integer" ) || actParamType.equals( "int" ) )
	{
	    try
	    {
	        return Integer.valueOf( str );
	    }
	    catch ( NumberFormatException nfex )
	    {
		throw new IllegalArgumentException( "Invalid Integer value" );
	    }
	}
	
	if ( actParamType.equals( "java.lang.Float" ) || actParamType.equals( "float" ) )
	{
	    try
	    {
	        return Float.valueOf( str );
	    }
	    catch ( NumberFormatException nfex )
	    {
		throw new IllegalArgumentException( "Invalid Float value" );
	    }
	}
	
	if ( actParamType.equals( "java.lang.Long" ) || actParamType.equals( "long" ) )
	{
	    try
	    {
	        return Long.valueOf( str );
	    }
	    catch ( NumberFormatException nfex )
	    {
		throw new IllegalArgumentException( "Invalid Long value" );
	    }
	}
	
	if ( actParamType.equals( "java.lang.Double" ) || actParamType.equals( "double" ) )
	{
	    try
	    {
	        return Double.valueOf( str );
	    }
	    catch ( NumberFormatException nfex )
	    {
		throw new IllegalArgumentException( "Invalid Double value" );
	    }
	}
	
	if ( actParamType.equals( "java.lang.Character" ) || actParamType.equals( "char" ) )
	{
	    // "" and "ab" are rejected; only one character is accepted.
	    if ( str.length() != 1 )
	    {
		throw new IllegalArgumentException( "Invalid Character value" );
	    }
	    else
	    {
		 return new Character( str.charAt( 0 ) );
	    }
	}
	
	if ( actParamType.equals( "java.lang.Byte" ) || actParamType.equals( "byte" ) )
	{
	    try
	    {
	        return Byte.valueOf( str );
	    }
	    catch ( NumberFormatException nfex )
	    {
		throw new IllegalArgumentException( "Invalid Byte value" );
	    }
	}
	
	if ( actParamType.equals( "java.lang.Short" ) || actParamType.equals( "short" ) )
	{
	    try
	    {
	        return Short.valueOf( str );
	    }
	    catch ( NumberFormatException nfex )
	    {
		throw new IllegalArgumentException( "Invalid Short value" );
	    }
	}
	
	if ( actParamType.equals( "java.lang.Boolean" ) || actParamType.equals( "boolean" ) )
	{
	    try
	    {
	        // Boolean.valueOf rejects no text: "true" in any case gives TRUE, and everything else,
	        // such as "yes", gives FALSE.
	        return Boolean.valueOf( str );
	    }
	    catch ( NumberFormatException nfex )
	    {
		throw new IllegalArgumentException( "Invalid Boolean value" );
	    }
	}

	throw new IllegalArgumentException( "Invalid attribute type: " + actParamType );
    }     
    
    /**
     * Created on the first call and cached in emptySet, so every caller shares one instance, and
     * adding to it throws UnsupportedOperationException.
     */
    public static Set getEmptySet() { return emptySet == null ? (emptySet = Collections.unmodifiableSet( new HashSet() ) ) : emptySet; }    
    /**
     * Same as getEmptySet, cached in emptyMap.
     */
    public static Map getEmptyMap() { return emptyMap == null ? (emptyMap = Collections.unmodifiableMap( new HashMap() ) ) : emptyMap; }
    
    /**
     * Any Number is narrowed with longValue, e.g. Double 2.7 gives 2. Null, strings and other
     * types give defaultValue, so the string "5" gives the default.
     */
    public static long toLongOr( Object o, long defaultValue )
    {
	return o instanceof Number ? ((Number)o).longValue() : defaultValue;
    }
    
    /**
     * Like toLongOr but uses intValue, so a Long outside the int range wraps.
     */
    public static int toIntOr( Object o, int defaultValue )
    {
	return o instanceof Number ? ((Number)o).intValue() : defaultValue;
    }
    
    /**
     * Works like setProperty, but over readable properties. It returns the first matching getter's
     * result as text via toString(Object), or null if that result is null. With no match, silent
     * true returns null and silent false throws IllegalArgumentException listing the readable
     * names.
     */
    public static String getProperty( Object bean, String property, boolean exactName, boolean silent )
	throws IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException
    {
	PropertyDescriptor[] propertyDescriptors = Introspector.getBeanInfo( bean.getClass() ).getPropertyDescriptors();
        List existingPropertyNames = new ArrayList();
        
        for ( int i = 0; i < propertyDescriptors.length; i++ )
        {
            if ( propertyDescriptors[ i ].getReadMethod() == null ) continue;
            
            if ( ( exactName && propertyDescriptors[ i ].getName().equals( property ) ) ||
        	 ( !exactName && propertyDescriptors[ i ].getName().equalsIgnoreCase( property ) ) )
            {
                return toString( propertyDescriptors[ i ].getReadMethod().invoke( bean ) );
            }
            
            existingPropertyNames.add( propertyDescriptors[ i ].getName() );
        }
        
        if ( !silent )
	{
	    throw new IllegalArgumentException( "No such property: " + property + ", existing writable properties are: " + existingPropertyNames );
	}
        
        return null;
    }
    
    /**
     * Null gives null; otherwise the text is parsed as a decimal number, and bad text throws
     * NumberFormatException.
     */
    public static BigInteger toBigInteger( String v )
    {
	return v == null ? null : new BigInteger( v );
    }
    
    /**
     * Values -20 through 79 come from integerCache, and a slot is filled on its first request, so
     * repeated calls return the same instance. Other values get a fresh Integer each time.
     * Example: -20 uses index 0, 79 uses index 99, and 80 bypasses the cache.
     */
    public static final Integer cachedInteger( int i )
    {
	Integer result;
	if ( i < -20 || i >= 100-20 )
	{
	    result = new Integer( i );
	}
	else
	{
	    int index = i + 20;
	    result = integerCache[ index ];
	    
	    if ( result == null )
	    {
		// Here index - 20 equals i, the value this slot holds.
		integerCache[ index ] = result = new Integer( index - 20 );
	    }
	}
	
	return result;
    }
    
    /**
     * Matches the name exactly and case-sensitively, returning the first matching descriptor or
     * null.
     */
    public static PropertyDescriptor findPropertyDescriptor( BeanInfo b, String name )
    {
	PropertyDescriptor[] pds = b.getPropertyDescriptors();
	
	for ( int i = 0; i < pds.length; i++ )
	{
	    if ( pds[ i ].getName().equals( name ) )
	    {
		return pds[ i ];
	    }
	}
	
	return null;
    }
    
    /**
     * Accepts a two-character language, or a five-character form where "en_US" gives language "en"
     * and country "US". The third character is skipped whatever it is. Null and every other length
     * give null.
     */
    public static Locale toLocale( String s )
    {
	Locale result = null;
	
	if ( s == null ) return result;
	
	if ( s.length() == 2 )
	{
	    result = new Locale( s, "" );
	}
	else if ( s.length() == 5 )
	{
	    result = new Locale( s.substring( 0, 2 ), s.substring( 3, 5 ) );
	}
	
	return result;
    }
    
    /**
     * Returns the boxed zero or false that a primitive of type c defaults to, e.g. Integer.TYPE
     * gives Integer 0. Non-primitive classes give null, and so does void.class, which is primitive
     * but matches no branch.
     */
    public static Object defaultPrimitiveValue( Class c )
    {
	Object result = null;
	if ( c.isPrimitive() )
	{
	    if ( c == Integer.TYPE )
	    {
		result = new Integer( 0 );
	    } 
	    else if ( c == Float.TYPE )
	    {
	        result = new Float( 0.0 );
	    } 
	    else if ( c == Long.TYPE )
	    {
	        result = new Long( 0L );
	    } 
	    else if ( c == Double.TYPE )
	    {
	        result = new Double( 0.0 );
	    } 
	    else if ( c == Byte.TYPE )
	    {
	        result = new Byte( (byte)0 );
	    } 
	    else if ( c == Character.TYPE )
	    {
	        result = new Character( (char)0 );
	    } 
	    else if ( c == Short.TYPE )
	    {
	        result = new Short( (short)0 );
	    } 
	    else if ( c == Boolean.TYPE )
	    {
	        result = Boolean.FALSE;
	    }
	}

	return result;
    }

    /**
     * Two nulls are equal and null against non-null is not; otherwise a's equals decides.
     */
    public static final boolean safeEquals( Object a, Object b )
    {
	return a == null ? b == null : a.equals( b );
    }
    
    /**
     * Advances the iterator index times and returns the next element, so position follows the
     * set's iteration order. An index equal to or beyond the size throws NoSuchElementException,
     * and a negative index returns the first element.
     */
    public static Object elementAt( Set s, int index )
    {
	Iterator i = s.iterator();
	
	for ( int n = 0; n < index; n++ )
	{
	    i.next();
	}
	
	return i.next();
    }
}
