package com.norradex.util;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

public class ObjectUtils
{
	public static final Integer[] intCache = new Integer[100];

	public static final Object toObject(Object o) {
		return o;
	}

	public static final Object toObject(boolean o) {
		// Each boxing call constructs a new wrapper, so two results for the same value are never
		// == to each other.
		return new Boolean(o);
	}

	public static final Object toObject(byte o) {
		return new Byte(o);
	}

	public static final Object toObject(short o) {
		return new Short(o);
	}

	public static final Object toObject(char o) {
		return new Character(o);
	}

	public static final Object toObject(int i) {
		return new Integer(i);
	}

	public static final Object toObject(float o) {
		return new Float(o);
	}

	public static final Object toObject(long o) {
		return new Long(o);
	}

	public static final Object toObject(double o) {
		return new Double(o);
	}

	/**
	 * A null argument throws NullPointerException from toString(), and text such as '12 ' with a
	 * trailing space fails parsing with NumberFormatException.
	 */
	public static final int toInt(Object s) {
		return Integer.parseInt(s.toString());
	}

	public static final int toInt(String s) {
		return Integer.parseInt(s);
	}

	public static final int toInt(boolean s) {
		return s ? 1 : 0;
	}

	public static final int toInt(int s) {
		return s;
	}

	public static final int toInt(char s) {
		return (int)s;
	}

	public static final int toInt(short s) {
		return (int)s;
	}

	/**
	 * The cast truncates toward zero and saturates out of range: 2.9f gives 2, -2.9f gives -2, and
	 * NaN gives 0.
	 */
	public static final int toInt(float s) {
		return (int)s;
	}

	public static final int toInt(double s) {
		return (int)s;
	}

	/**
	 * Only the low 32 bits are kept, so 4294967297L gives 1.
	 */
	public static final int toInt(long s) {
		return (int)s;
	}

	public static final int toInt(byte s) {
		return (int)s;
	}

	public static final long toLong(Object s) {
		return Long.parseLong(s.toString());
	}

	public static final long toLong(String s) {
		return Long.parseLong(s);
	}

	public static final long toLong(boolean s) {
		return s ? 1L : 0L;
	}

	public static final long toLong(int s) {
		return (long)s;
	}

	public static final long toLong(char s) {
		return (long)s;
	}

	public static final long toLong(short s) {
		return (long)s;
	}

	public static final long toLong(float s) {
		return (long)s;
	}

	public static final long toLong(double s) {
		return (long)s;
	}

	public static final long toLong(long s) {
		return s;
	}

	public static final long toLong(byte s) {
		return (long)s;
	}

	public static final double toDouble(Object s) {
		// Parsing accepts forms such as '1e3', which gives 1000.0, and 'NaN'.
		return new Double(s.toString()).doubleValue();
	}

	public static final double toDouble(String s) {
		return new Double(s).doubleValue();
	}

	public static final double toDouble(boolean s) {
		return s ? 1.0 : 0.0;
	}

	public static final double toDouble(int s) {
		return (double)s;
	}

	public static final double toDouble(char s) {
		return (double)s;
	}

	public static final double toDouble(short s) {
		return (double)s;
	}

	public static final double toDouble(float s) {
		return (double)s;
	}

	public static final double toDouble(double s) {
		return s;
	}

	public static final double toDouble(long s) {
		return (double)s;
	}

	public static final double toDouble(byte s) {
		return (double)s;
	}

	public static final boolean toBoolean(Object b) {
		if (b == null) {
			return false;
		}
		// Goes through the text form, so Boolean.TRUE and the String 'TRUE' give true but an
		// Integer 1 gives false.
		return toBoolean(b.toString());
	}

	public static final boolean toBoolean(String b) {
		// Only 'true' in any letter case is true. Null, 'yes' and '1' are all false.
		return "true".equalsIgnoreCase(b) ? true : false;
	}

	public static final boolean toBoolean(boolean b) {
		return b;
	}

	public static final boolean toBoolean(int b) {
		return (b==0) ? false : true;
	}

	public static final boolean toBoolean(char b) {
		return (b==0) ? false : true;
	}

	public static final boolean toBoolean(short b) {
		return (b==0) ? false : true;
	}

	/**
	 * NaN compares unequal to 0, so it gives true, while -0.0f gives false.
	 */
	public static final boolean toBoolean(float b) {
		return (b==0) ? false : true;
	}

	public static final boolean toBoolean(double b) {
		return (b==0) ? false : true;
	}

	public static final boolean toBoolean(long b) {
		return (b==0) ? false : true;
	}

	public static final boolean toBoolean(byte b) {
		return (b==0) ? false : true;
	}

	public static final String toString(Object o) {
		if (o == null) {
			return null;
		}
		return o.toString();
	}

	public static final String toString(boolean o) {
		return String.valueOf(o);
	}

	public static final String toString(byte o) {
		return String.valueOf(o);
	}

	public static final String toString(short o) {
		return String.valueOf(o);
	}

	public static final String toString(char o) {
		return String.valueOf(o);
	}

	public static final String toString(int o) {
		return String.valueOf(o);
	}

	public static final String toString(float o) {
		return String.valueOf(o);
	}

	public static final String toString(long o) {
		return String.valueOf(o);
	}

	public static final String toString(double o) {
		return String.valueOf(o);
	}


	/**
	 * The country is appended only when it has exactly two characters, so en with US gives
	 * 'en_US', while a three-digit region is dropped.
	 */
	public static String toString(Locale loc) {
		StringBuffer sb = new StringBuffer();
		sb.append(loc.getLanguage());
		String country = loc.getCountry();
		if (country != null && country.length() == 2) {
			sb.append('_');
			sb.append(country);
		}
		return sb.toString();
	}

	public static Locale toLocale(String str) {
		if (str == null) {
			return null;
		} else if (str.length() == 2) {
			return new Locale(str, "");
		} else if (str.length() == 5) {
			return new Locale(str.substring(0,2), str.substring(3,5));
		} else {
			return null;
		}
	}

	public static BigInteger toBigInteger(String str) {
		if (str == null) {
			return null;
		}
		// The text must be a signed decimal integer, or NumberFormatException is thrown.
		return new BigInteger(str);
	}

	public static Date toDate(Timestamp ts) {
		if (ts == null) {
			return null;
		}
		// Returns a plain Date carrying the timestamp's millisecond time, and getTime includes the
		// millis held in the nanosecond field.
		return new Date(ts.getTime());
	}
}
