/*
 * Compares two string values read through a property accessor. It returns 0 when they are equal, 1
 * when they differ and 2 when either is null.
 */
package com.dorbevel;

public class EqualsEvaluator implements BooleanExpression
{
   private StringValueProvider left;
    private StringValueProvider right;
    
    public EqualsEvaluator(StringValueProvider left,StringValueProvider right)
    {
      this.left = left;
      this.right = right;
    }
    
    public int evaluate(PropertyAccessor accessor)
    {
      String l = left.getStringValue(accessor);
      String r = right.getStringValue(accessor);
      
      // 2 signals that a value is unavailable
      if ((l == null) || (r == null))
        return 2;
        
      // String.equals makes the comparison exact and case-sensitive.
      return l.equals(r) ? 0 : 1;
    }
}
