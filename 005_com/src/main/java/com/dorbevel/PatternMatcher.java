package com.dorbevel;

import com.dorbevel.util.CharString;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches strings against a pattern split at separator chars into literal pieces. Any run of
 * characters, including none, may lie between pieces, and the wildcard char matches exactly one
 * character. With separator '*', "a*b" matches "axxb" and "ab" but not "axxbc".
 */
public class PatternMatcher{

  private CharString[] patterns;

  private boolean leadingSeparator;

  private boolean trailingSeparator;

  private char wildcardChar;

  private char separatorChar;

  private char escapeChar;

  public PatternMatcher (CharString pattern
        ,char wildcardChar
        ,char separatorChar
        ,char escapeChar){

    this.wildcardChar = wildcardChar;
    this.separatorChar = separatorChar;
    this.escapeChar = escapeChar;

    parsePattern (pattern);
  }



  /**
   * Rewrites the given CharString in place, changing its data and length, so the caller's object
   * no longer holds the original text.
   */
  public void parsePattern (CharString pattern){

    // Unescape the pattern, converting the wildcard char to 0xFFFF and the separator char to 0.
    for (int i = 0; i < pattern.length; ++i){
      char c = pattern.charAt (i);
      
      // The escaped char shifts to index i and the loop then steps past it, so it stays literal
      // even if it is a separator or wildcard. An escape char in the last position is kept as a
      // literal.
      if (c == escapeChar && i < pattern.length - 1){
        // Delete the escape char, and move the trailing stuff one left, overwriting the escape char.
        System.arraycopy (pattern.data,pattern.offset + i + 1
                         ,pattern.data,pattern.offset + i
                         ,pattern.length - (i + 1));                       
        --pattern.length;
      } else {
        if (c == separatorChar){
          pattern.data [pattern.offset + i] = 0;
        } else if (c == wildcardChar){
          pattern.data [pattern.offset + i] = 0xFFFF;
        }
      }
    }


    if (pattern.length == 0){
      leadingSeparator = false;
      trailingSeparator = false;
      patterns = new CharString [0];
    } else {
      List list = new ArrayList ();

      int start = 0;
      int end = pattern.length;

      // Determine if there's a leading and/or trailing separator
      if (pattern.charAt (start) == 0){
        leadingSeparator = true;
        while (start < end && pattern.charAt (start) == 0){
          ++start;
        }
      }
      // A run of trailing separators sets this too; the loop below drops them because empty pieces
      // are never added.
      if (pattern.charAt (end - 1) == 0){
        trailingSeparator = true;
      }

      // Here we extract all the patterns, separated by zeros.
      while (start < end){
        int firstNonZeroIndex = start;

        // Skip the characters of the pattern up to the next separator.
        while (start < end && pattern.charAt (start) != 0){
          ++start;
        }

        // We have found the next non-zero-terminated pattern.
        // start now points to the zero that terminates the pattern.

        if (start > firstNonZeroIndex){
          // Pattern is non empty.
          list.add (pattern.slice (firstNonZeroIndex,start));
        }


        // Skip zeros until the next non-zero
        while (start < end && pattern.charAt (start) == 0){
          ++start;
        }

      }

      patterns = (CharString []) list.toArray (new CharString [list.size ()]);
    }

  }
  

  public boolean matches (CharString string){
    int index;
    int newIndex;

    if (patterns.length == 0){
      // No pieces means the pattern was empty, which matches only the empty string, or all
      // separators, which matches anything.
      return leadingSeparator || string.length == 0;
    }

    // First pattern must match at start (or after initial skip, if 
    // there is a leading separator).
    index = indexOfPattern (patterns [0],string,0);


    // Without a leading separator the first piece must sit at index 0.
    if (!(index == 0 || (index >= 0 && leadingSeparator))){
      return false;
    }


    for (int i = 1; i < patterns.length; ++i){

      // Subsequent ones must match after the end of the previous one.
      newIndex = indexOfPattern (patterns [i],string,index + patterns [i - 1].length);
      if (newIndex < 0){
        return false;
      }
      index = newIndex;
    }
    
    // If we are without trailing separator, we must match up to the end of the string.
    if (!trailingSeparator && index != (string.length - patterns [patterns.length - 1].length)){
      int lastIndex = string.length - patterns [patterns.length - 1].length;
      int newLastIndex;
      newLastIndex = indexOfPattern (patterns [patterns.length - 1],string,lastIndex);
      if (newLastIndex != lastIndex || (patterns.length == 1 && !leadingSeparator)){
        return false;
      }
    }

    return true;
  }

  /**
   * A 0xFFFF char in the pattern matches any single char. Returns the first match at or after
   * startIndex, or -1; a start beyond lastPossible gives -1.
   */
  protected int indexOfPattern (CharString pattern,CharString string,int startIndex){
    int lastPossible = string.length - pattern.length;

    for (int i = startIndex; i <= lastPossible; ++i){
      int j;
      for (j = 0; j < pattern.length && (string.charAt (i + j) == pattern.charAt (j) || pattern.charAt (j) == 0xFFFF); ++j){
        // Successful match, if at end of pattern.
        if (j == pattern.length - 1){
          return i;
        }
      }
    }

    return -1;
  }

}
