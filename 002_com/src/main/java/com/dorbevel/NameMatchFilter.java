/*
 * Matches a string, taken from a PropertyStore2 by a StringExtractor, against a wildcard pattern
 * that the constructor compiles once into a WildcardMatcher.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

public class NameMatchFilter implements Resolvable {
    private StringExtractor source;
    private WildcardMatcher matcher;
    private CharString chars;

    public NameMatchFilter(StringExtractor source, CharString matchStr, char chars, char oneChar, char zeroChars) {
        this.source = source;
        this.chars = matchStr;
        this.matcher = new WildcardMatcher(matchStr, chars, oneChar, zeroChars);
    }

    // 2: no value to match, 1: matches, 0: does not match
    public int resolve(PropertyStore2 ps) {
        String value = source.getStringValue(ps);
        if (value == null) {
            return 2;
        } else {
            // Each call wraps the value in a new CharString for the matcher.
            if (matcher.matches(new CharString(value))) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
