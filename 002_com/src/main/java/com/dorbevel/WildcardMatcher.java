/*
 * Matches strings against a pattern in which a separator character stands for any run of
 * characters, possibly empty, and a wildcard character stands for any single character. An escape
 * character makes the next character literal. The constructor stores the three characters and
 * calls parse, which rewrites the pattern in place and splits it into the literal tokens between
 * separators. parse also records whether the pattern begins or ends with a separator. matches then
 * looks for the tokens in order in the value, using indexOf, which lets the wildcard mark match
 * any character.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

import java.util.ArrayList;
import java.util.List;

public class WildcardMatcher
{
  private CharString[] tokens;
  private boolean startsWithSeparator;
  private boolean endsWithSeparator;
  private char wildcard;
  private char separator;
  private char escape;
  
  /**
   * Works on the given CharString's array directly, so the caller's pattern is changed in place
   * and shortened by one for each escape.
   */
  public void parse(CharString pattern)
  {
    // Drop escape characters, mark separators as 0 and wildcards as 0xFFFF
    for (int i = 0; i < pattern.length; i++)
    {
      char c = pattern.charAt(i);
      // The escape is removed by shifting the rest of the pattern left. The loop's i++ then skips
      // the character now at i, so an escaped separator or wildcard keeps its literal value.
      if (c == this.escape)
      {
        System.arraycopy(pattern.data, pattern.offset + i + 1, pattern.data, pattern.offset + i, pattern.length - (i + 1));
        
        pattern.length -= 1;
      }
      else if (c == this.separator)
      {
        pattern.data[(pattern.offset + i)] = 0;
      }
      else if (c == this.wildcard)
      {
        pattern.data[(pattern.offset + i)] = 65535;
      }
    }
    // An empty pattern has no tokens and no separators, so it matches only an empty value.
    if (pattern.length == 0)
    {
      this.startsWithSeparator = false;
      this.endsWithSeparator = false;
      this.tokens = new CharString[0];
      return;
    }
    List tokenList = new ArrayList();
    int i = 0;
    // Leading separators are skipped together, so with separator '*' the patterns "**a" and "*a"
    // parse alike.
    if (pattern.charAt(i) == 0)
    {
      this.startsWithSeparator = true;
      while ((i < pattern.length) && (pattern.charAt(i) == 0)) {
        i++;
      }
    }
    int l = pattern.length;
    if (pattern.charAt(l - 1) == 0) {
      this.endsWithSeparator = true;
    }
    while (i < l)
    {
      int tokenStart = i;
      while ((i < l) && (pattern.charAt(i) != 0)) {
        i++;
      }
      // Tokens are never empty, because each run of separators is skipped as a whole.
      if (i > tokenStart) {
        tokenList.add(pattern.substring(tokenStart, i));
      }
      while ((i < l) && (pattern.charAt(i) == 0)) {
        i++;
      }
    }
    this.tokens = ((CharString[])tokenList.toArray(new CharString[tokenList.size()]));
  }
  
  public WildcardMatcher(CharString pattern, char wildcard, char separator, char escape)
  {
    this.wildcard = wildcard;
    this.separator = separator;
    this.escape = escape;
    parse(pattern);
  }
  
  public boolean matches(CharString value)
  {
    // A pattern made only of separators matches any value; an empty pattern matches only an empty
    // value.
    if (this.tokens.length == 0) {
      return (this.startsWithSeparator) || (value.length == 0);
    }
    int start = indexOf(this.tokens[0], value, 0);
    // The first token must sit at position 0 unless the pattern starts with a separator, in which
    // case any position is accepted.
    if ((start != 0) && ((start < 0) || (!this.startsWithSeparator))) {
      return false;
    }
    // Each later token is searched from just after the previous match, taking the earliest
    // occurrence.
    for (int i = 1; i < this.tokens.length; i++)
    {
      start = indexOf(this.tokens[i], value, start + this.tokens[(i - 1)].length);
      if (start < 0) {
        return false;
      }
    }
    if ((!this.endsWithSeparator) && (start != value.length - this.tokens[(this.tokens.length - 1)].length)) {
      // The last token must end the value; try it at the end, after the earliest match.
      if ((this.tokens.length == 1) && (!this.startsWithSeparator)) {
        // A lone token without separators matched at position 0 but does not end the value, so the
        // lengths differ and the value cannot match.
        return false;
      }
      // For example, pattern "a*b" (tokens a, b) against "abxb": b is first found at 1, not at the
      // end position 3, so it is searched again from max(1, 3) = 3, found there, and the result is
      // true.
      return indexOf(this.tokens[(this.tokens.length - 1)], value, Math.max(start, value.length - this.tokens[(this.tokens.length - 1)].length)) >= 0;
    }
    return true;
  }
  
  protected int indexOf(CharString token, CharString str, int fromPosition)
  {
    // lastPossible keeps i + j inside the value. For example, a 3-character token in a 5-character
    // value is tried only at 0, 1 and 2; a token longer than the value gives -1 at once.
    int lastPossible = str.length - token.length;
    for (int i = fromPosition; i <= lastPossible; i++)
    {
      int j = 0;
      for (;;)
      {
        // A position matches if the characters are equal or the token holds the 0xFFFF wildcard
        // mark set by parse.
        if ((j >= token.length) || ((str.charAt(i + j) != token.charAt(j)) && (token.charAt(j) != 65535))) {
          break;
        }
        if (j == token.length - 1) {
          return i;
        }
        j++;
      }
    }
    return -1;
  }
}
