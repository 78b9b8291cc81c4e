/*
 * Matches text against a pattern split into literal segments. setPattern rewrites the pattern in
 * place: separator characters act as gaps that span any run of text, and wildcard characters match
 * one character each. matches then finds each segment left to right, anchoring the first at the
 * start unless the pattern began with a separator and the last at the end unless it ended with
 * one.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

import java.util.ArrayList;
import java.util.List;

public class WildcardMatcher
{
    private CharString[] segments;
    private boolean leadingWildcard;
    private boolean trailingWildcard;
    private char wildcard;
    private char separator;
    private char escape;
    
    // Rewrites the pattern in place: separators become '\0', single-character wildcards become (char) -1.
    public void setPattern(final CharString pattern) {
        // After an escape is removed, the loop moves past the character shifted into its place, so
        // the escaped character is kept literally; an escape in last position is kept as is.
        for (int i = 0; i < pattern.length; ++i) {
            final char c = pattern.charAt(i);
            if (c == this.escape && i < pattern.length - 1) {
                // Shifts the rest left over the escape and shortens the CharString itself, so the
                // caller's object changes too.
                System.arraycopy(pattern.data, pattern.offset + i + 1, pattern.data, pattern.offset + i, pattern.length - (i + 1));
                --pattern.length;
            }
            else if (c == this.separator) {
                pattern.data[pattern.offset + i] = '\0';
            }
            else if (c == this.wildcard) {
                pattern.data[pattern.offset + i] = (char) -1;
            }
        }
        // An empty pattern has no segments and matches only empty text.
        if (pattern.length == 0) {
            this.leadingWildcard = false;
            this.trailingWildcard = false;
            this.segments = new CharString[0];
            return;
        }
        final List newSegments = new ArrayList();
        int i = 0;
        final int end = pattern.length;
        // Leading separators set leadingWildcard and are skipped; a pattern of separators only,
        // such as "*" with separator '*', leaves no segments and matches any text.
        if (pattern.charAt(i) == '\0') {
            this.leadingWildcard = true;
            while (i < end && pattern.charAt(i) == '\0') {
                ++i;
            }
        }
        if (pattern.charAt(end - 1) == '\0') {
            this.trailingWildcard = true;
        }
        // Runs of separators collapse, so "a**b" splits the same as "a*b", into segments a and b.
        while (i < end) {
            int j;
            for (j = i; i < end && pattern.charAt(i) != '\0'; ++i) {}
            if (i > j) {
                newSegments.add(pattern.substring(j, i));
            }
            for (; i < end && pattern.charAt(i) == '\0'; ++i) {}
        }
        this.segments = (CharString[])newSegments.toArray(new CharString[newSegments.size()]);
    }
    
    public boolean matches(final CharString pattern) {
        if (this.segments.length == 0) {
            return (this.leadingWildcard || pattern.length == 0) ? true : false;
        }
        // Example: segments a and c from "a*c" against "abc": a is found at 0, c is searched from
        // 1 and found at 2, and 2 equals 3 minus 1, so the text matches.
        int i = this.indexOfSegment(this.segments[0], pattern, 0);
        if (i == 0 || (i >= 0 && this.leadingWildcard)) {
            for (int j = 1; j < this.segments.length; ++j) {
                if ((i = this.indexOfSegment(this.segments[j], pattern, i + this.segments[j - 1].length)) < 0) {
                    return false;
                }
            }
            if (this.trailingWildcard || i == pattern.length - this.segments[this.segments.length - 1].length) {
                return true;
            }
            // The leftmost hit may not end the text. Retry at the tail: segments ["a"] of "*a" hit
            // "aba" at 0, then succeed at 2. A lone segment without a leading separator is held at
            // 0, so "a" does not match "aba".
            final int s = pattern.length - this.segments[this.segments.length - 1].length;
            return (this.segments.length > 1 || this.leadingWildcard) && this.indexOfSegment(this.segments[this.segments.length - 1], pattern, s) == s;
        }
        return false;
    }
    
    /**
     * Returns the first position at or after start where the segment fits, a (char) -1 in the
     * segment matching any character, or -1 when there is none.
     */
    protected int indexOfSegment(final CharString segment, final CharString pattern, final int start) {
        final int stop = pattern.length - segment.length;
        for (int i = start; i <= stop; ++i) {
            int j = 0;
            while (j < segment.length && (pattern.charAt(i + j) == segment.charAt(j) || segment.charAt(j) == (char) -1)) {
                if (j == segment.length - 1) {
                    return i;
                }
                ++j;
            }
        }
        return -1;
    }
    
    /**
     * The pattern passed here is rewritten in place by setPattern.
     */
    public WildcardMatcher(final CharString pattern, final char wildcard, final char separator, final char escape) {
        this.wildcard = wildcard;
        this.separator = separator;
        this.escape = escape;
        this.setPattern(pattern);
    }
}
