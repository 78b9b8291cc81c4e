/*
 * Holds a JSP page's characters and source name, and hands out FileInclude cursors over the whole
 * buffer that carry any nested tags along. At class initialization it probes TagData for an
 * Object[][] constructor to decide whether tag reuse can be supported. Static helpers count a
 * character in a range and escape a CharString for use in a quoted string literal.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

import java.util.Hashtable;
import java.util.List;

import javax.servlet.jsp.tagext.TagData;

public class JspSourceBuffer
{
  /**
   * Read through SystemProperties under "jsp.reuse.tags", with true passed as the default.
   */
  private static final boolean reuseTags  = SystemProperties.getBooleanProperty("jsp.reuse.tags", true);
  /**
   * Computed during class initialization. tagDataArrayClass and objectArrayClass have no
   * initializers, so the classes cached during this call stay set afterwards.
   */
  public static final boolean tagReuseSupported  = hasTagDataConstructor();

  private static final TagData emptyTagData = new TagData(new Hashtable());
  
  private char[] chars;
  private String source;
  private List nestedTags;
  
  /**
   * Checks whether TagData has a constructor taking Object[][]. The TagData array descriptor
   * resolves to TagData, while the Object array descriptor stays Object[][]. Any failure, including
   * a missing class, reports false.
   */
  public static final boolean hasTagDataConstructor ()
  {
    try
    {
      return (((tagDataArrayClass == null) ? tagDataArrayClass = loadClass("[Ljavax.servlet.jsp.tagext.TagData;", false) : tagDataArrayClass).getConstructor(new Class[] {
        ((objectArrayClass == null) ? objectArrayClass = loadClass("[[Ljava.lang.Object;", true) : objectArrayClass)
      }) != null);
    }
    catch (Throwable t)
    {
      return false;
    }
  }
  
  /**
   * length acts as the exclusive end index of the scan and is clipped to buf.length; an empty
   * buffer gives 0. Example: "a,b,c" with offset 0, length 5 and ',' gives 2.
   */
  public static int countChar (char[] buf, int offset, int length, char c)
  {
    if (length >= buf.length)
      length = buf.length;
    
    if (buf.length == 0)
      return 0;
    
    int count = 0;
    
    for (int i=offset; i<length; i++)
      if (buf[i] == c)
        ++count;
      
      return count;
  }
  
  /**
   * Replaces backslash, double quote, CR, LF and tab with two-character escapes. The first
   * replacement works on string.clone() rather than the argument, and a string needing no escape
   * is returned as the same object.
   */
  public static final CharString escapeString (CharString string)
  {
    boolean first = true;
    
    for (int i=0; i<string.length();)
    {
      switch (string.charAt(i))
      {
      case '\\':
        if (first)
        {
          string = (CharString)string.clone();
          first = false;
        }
        
        // i++ makes the range [i, i+1), so one character is replaced by two, and the next i++
        // skips both. In a"b the quote at 1 becomes \" and scanning resumes at 3.
        string.replace(i++, i, new CharString("\\\\"));
        i++;
        break;
      case '"':
        if (first)
        {
          string = (CharString)string.clone();
          first = false;
        }
        
        string.replace(i++, i, new CharString("\\\""));
        i++;
        break;
      case '\r':
        if (first)
        {
          string = (CharString)string.clone();
          first = false;
        }
        
        string.replace(i++, i, new CharString("\\r"));
        i++;
        break;
      case '\n':
        if (first)
        {
          string = (CharString)string.clone();
          first = false;
        }

        string.replace(i++, i, new CharString("\\n"));
        i++;
        break;
      case '\t':
        if (first)
        {
          string = (CharString)string.clone();
          first = false;
        }

        string.replace(i++, i, new CharString("\\t"));
        i++;
        break;
      default:
        i++;
        break;
      }
    }
    
    return string;
  }
  
  public FileInclude createCursor ()
  {
    // The cursor spans the whole chars array, so chars must be set before this is called.
    FileInclude cursor = new FileInclude(this, source, 0, chars.length);
    
    if (nestedTags != null)
      cursor.adoptNested(nestedTags);
    
    return cursor;
  }
  
  public char[] getChars ()
  {
    return chars;
  }

  static Class tagDataArrayClass;
  static Class objectArrayClass;
  
  /**
   * Calls Class.forName on an array descriptor and returns the component type when isArrayClass is
   * false, or the array class itself when true. A failed lookup becomes NoClassDefFoundError.
   */
  static Class loadClass (String name, boolean isArrayClass)
  {
    try
    {
      Class c = Class.forName(name);
      
      if (!isArrayClass)
        c = c.getComponentType();
      
      return c;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
