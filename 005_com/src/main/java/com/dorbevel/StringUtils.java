/*
 * Static helpers for splitting on delimiter characters, replacing a character or substring
 * everywhere, and reducing a name to letters, digits, '_' and '-'.
 */
package com.dorbevel;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtils
{
  /**
   * Runs of delimiters give no empty entries, but a blank entry trims to "": split("a, ,b", ",")
   * gives "a", "", "b".
   */
  public static String[] split(String input, String delimiters)
  {
    List arr = new ArrayList();
    StringTokenizer tokenizer = new StringTokenizer(input, delimiters);

    while (tokenizer.hasMoreTokens())
    {
      arr.add(tokenizer.nextToken().trim());
    }

    return (String[])arr.toArray(new String[arr.size()]);
  }

  public static String replaceChar(String text, char orig, String replacement)
  {
    int index;

    if ((index = text.indexOf(orig)) >= 0)
    {
      StringBuffer buffer = new StringBuffer();
      int offset = 0;

      while (index >= 0)
      {
        buffer.append(text.substring(offset, index));
        buffer.append(replacement);

        offset = index + 1;

        index = text.indexOf(orig, offset);
      }

      if (offset < text.length())
      {
        buffer.append(text.substring(offset, text.length()));
      }

      return buffer.toString();
    }

    return text;
  }

  /**
   * Matches are found left to right without overlap, so replace("aaa", "aa", "b") gives "ba"; text
   * with no match is returned as the same object.
   */
  public static String replace(String text, String orig, String replacement)
  {
    int index;

    if ((index = text.indexOf(orig)) >= 0)
    {
      StringBuffer buffer = new StringBuffer();
      int offset = 0;

      while (index >= 0)
      {
        buffer.append(text.substring(offset, index));
        buffer.append(replacement);

        offset = index + orig.length();

        index = text.indexOf(orig, offset);
      }

      if (offset < text.length())
      {
        buffer.append(text.substring(offset, text.length()));
      }

      return buffer.toString();
    }

    return text;
  }

  /**
   * Every other character is replaced at all its positions at once, so "a b.c" becomes "a_b_c".
   */
  public static String toSafeName(String name)
  {
    for (int i = 0; i < name.length(); i++)
    {
      char ch = name.charAt(i);

      if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '-')
      {
        name = name.replace(ch, '_');
      }
    }

    return name;
  }


}
