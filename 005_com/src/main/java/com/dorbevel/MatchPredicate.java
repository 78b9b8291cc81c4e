/*
 * Checks whether the key's string value for a property accessor equals the value of any candidate.
 * A match returns 1 and no match returns 0, with negate swapping the two. A null key value returns
 * 2 without looking at the candidates. The scan stops at the first equal candidate, and a null
 * candidate value never matches.
 */
package com.dorbevel;

public class MatchPredicate
    implements BooleanExpression
{
    private StringValueProvider key;
    private StringValueProvider[] candidates;
    private boolean negate;
    
    public MatchPredicate(StringValueProvider key, StringValueProvider[] candidates, boolean negate)
    {
        this.key = key;
        this.candidates = candidates;
        this.negate = negate;
    }
    
    public int evaluate(PropertyAccessor property)
    {
        String prop = key.getStringValue(property);
        if (prop == null)
            return 2;
            
        for (int j = 0; j < candidates.length; j++)
        {
            if (prop.equals(candidates[j].getStringValue(property)))
                return negate ? 0 : 1;
        }
        
        return negate ? 1 : 0;
    }
}
