/*
 * Tests a string value from a property accessor against a wildcard pattern. The matcher is built
 * once in the constructor from the given escape, single and multi wildcard characters, and the
 * test can be negated.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

public class PatternCondition implements BooleanExpression
{
  private PatternMatcher matcher;
  private StringValueProvider source;
  private CharString pattern;
  private boolean negate;
  
  public PatternCondition(StringValueProvider source,CharString pattern,char escapeChar,char wildCard,char multiWildCard,boolean negate)
  {
    this.source = source;
    this.pattern = pattern;
    this.matcher = new PatternMatcher(pattern,escapeChar,wildCard,multiWildCard);
    this.negate = negate;
  }

  public int evaluate(PropertyAccessor accessor)
  {
    String source = this.source.getStringValue(accessor);
    
    // 2 signals that no value is available
    if (source == null)
      return 2;
    
    boolean match = matcher.matches(new CharString(source));  

    // With negate false, a match gives 1 and a miss gives 0; negate true swaps them. A null value
    // already returned 2 above.
    return (match != negate) ? 1 : 0;
  }
}
