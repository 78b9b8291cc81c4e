package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtils
{
  public static byte[] toIso88591Bytes (String s)
  {
    try
    {
      return s.getBytes ("iso-8859-1");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new InternalError ("iso-8859-1 encoding support required");
    }
  }

  public static String decapitalize (String s)
  {
    if (s.length() == 0)
      return s;

    char ch = s.charAt (0);
    if (Character.isUpperCase (ch))
      return Character.toLowerCase (ch) + s.substring (1);
    else
      return s;
  }

  public static int commonSuffixLength (String a, String b)
  {
    int    len = 0;
    int    maxLen;
    if (a.length() > b.length())
      maxLen = b.length();
    else
      maxLen = a.length();

    while (len < maxLen)
    {
      if (a.charAt (a.length() - len - 1) != b.charAt(b.length() - len - 1))
        return len;

      len++;
    }

    return len;
  }

  /**
   * Replaces a single character by an arbitrary string.
   */
  public static String replaceChar (String srcString, char oldChar, String newString)
  {
    int    pos = srcString.indexOf (oldChar);
    if (pos < 0)
      return srcString;

    StringBuffer   buffer = new StringBuffer();
    int            cursor = 0;

    while (pos >= 0)
    {
      buffer.append (srcString.substring (cursor, pos));
      buffer.append (newString);
      cursor = pos+1;
      pos = srcString.indexOf (oldChar, cursor);
    }

    if (cursor < srcString.length())
      buffer.append (srcString.substring (cursor, srcString.length()));

    return buffer.toString();
  }

  public static String replaceString (String srcString, String oldString, String newString)
  {
    int    pos = srcString.indexOf (oldString);
    if (pos < 0)
      return srcString;

    StringBuffer   buffer = new StringBuffer();
    int            cursor = 0;

    while (pos >= 0)
    {
      buffer.append (srcString.substring (cursor, pos));
      buffer.append (newString);
      cursor = pos + oldString.length();
      pos    = srcString.indexOf (oldString, cursor);
    }

    if (cursor < srcString.length())
      buffer.append (srcString.substring (cursor, srcString.length()));

    return buffer.toString();
  }

  /**
   * Replaces every character that is not a letter, digit, '_' or '-' by '_'.
   */
  public static String sanitizeName (String name)
  {
    char           ch;

    for (int i = 0; i < name.length(); i++)
    {
      ch = name.charAt(i);

      if (! Character.isLetterOrDigit (ch) && (ch != '_') && (ch != '-'))
        name = name.replace (ch, '_');
    }

    return name;
  }

  public static String[] tokenize (String text, String delimiter)
  {
    List<String> list = new ArrayList<String>();
    StringTokenizer st = new StringTokenizer (text, delimiter);

    while (st.hasMoreTokens())
      list.add (st.nextToken().trim());

    return (String[]) list.toArray (new String[list.size()]);
  }

  public static ByteString[] toByteStrings (Collection c)
  {
    ByteString[]   array = new ByteString [c.size()];
    int            cnt = 0;

    for (Object obj : c)
    {
      if (obj != null)
        array[cnt] = new ByteString (obj.toString());

      cnt++;
    }

    return array;
  }

  public static int subsequencePrefixLength (String text, String subseq)
  {
    int    index   = 0;
    int    matches = 0;

    while (index < text.length())
    {
      if (matches == subseq.length())
        return matches;

      if (text.charAt (index) == subseq.charAt (matches))
        matches++;

      index++;
    }

    return matches;
  }

  public static int subsequenceSuffixLength (String text, String subseq)
  {
    int    index2  = subseq.length() - 1;
    int    index   = text.length() - 1;

    while (index >= 0)
    {
      if (index2 == -1)
        return subseq.length();

      if (text.charAt (index) == subseq.charAt (index2))
        index2--;

      index--;
    }

    return subseq.length() - 1 - index2;
  }
}
