/*
 * Matches a wildcard pattern against a name resolved from the variables and returns 1 for true, 0
 * for false or 2.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

public class StringPatternCondition implements BooleanExpression {

    public StringPatternCondition(
        NameResolver lookup, CharString pattern, char allChar, char someChar,
        char escapeChar, boolean negated)
    {
        this.lookup = lookup;
        this.pattern = pattern;
        this.matcher = new WildcardMatcher(
            pattern, allChar, someChar, escapeChar);
        this.inverted = negated;
    }

    public int evaluate(Variables variables) {
        String target = lookup.resolveName(variables);
        // an unresolved name gives neither true nor false
        if(target == null)
            return 2;
        // The ^ binds tighter than ?:, so with inverted set a match gives 0 and a miss gives 1.
        return matcher.matches(new CharString(target))
            ^ inverted ? 1 : 0;
    }

    private NameResolver lookup;
    private WildcardMatcher matcher;
    private CharString pattern;
    private boolean inverted;
}
