/*
 * Stateless static helpers for text: splitting and rewriting strings, measuring how far two
 * strings agree from their ends or by characters matched in order, and converting strings to bytes
 * or ByteString. Each method works only on its arguments and keeps no shared state.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/*** A collection of methods for manipulating string.
 ***/
public class StringUtils {
    /*** Tokenize a string into parts, based on delimiters.
     ***/
    public static String[] tokenize(String s, String delim) {
        List tokenList = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(s, delim);
        String token;
        while (tokenizer.hasMoreTokens()) {
            // Tokens are trimmed, so with delimiter "," the input "a, b ,c" gives ["a","b","c"];
            // runs of delimiters yield no token, but a token made only of blanks becomes an empty
            // string.
            token = tokenizer.nextToken().trim();
            tokenList.add(token);
        }
        String[] tokenArray = new String[tokenList.size()];
        tokenArray = (String[])tokenList.toArray(tokenArray);
        return tokenArray;
    }

    public static String replaceChar(String s, char from, String to) {
        int pos;
        int lastPos = 0;
        // Returns s itself when from does not occur; otherwise copies the text between matches and
        // appends to in place of each one, so ("a.b.c", '.', "/") gives "a/b/c".
        if ((pos = s.indexOf(from)) >= 0) {
            StringBuffer buffer = new StringBuffer();
            while (pos >= 0) {
                buffer.append(s.substring(lastPos, pos));
                buffer.append(to);
                lastPos = pos + 1;
                pos = s.indexOf(from, lastPos);
            }
            // Skipped when from is the last character, since nothing follows it.
            if (lastPos < s.length())
                buffer.append(s.substring(lastPos, s.length()));
            s = buffer.toString();
        }
        return s;
    }

    public static String replaceString(String s, String from, String to) {
        int pos;
        int lastPos = 0;
        if ((pos = s.indexOf(from)) >= 0) {
            StringBuffer buffer = new StringBuffer();
            while (pos >= 0) {
                buffer.append(s.substring(lastPos, pos));
                buffer.append(to);
                // Scanning resumes after the whole match, so matches never overlap: ("aaa", "aa",
                // "b") replaces at 0, finds nothing from 2, and gives "ba".
                lastPos = pos + from.length();
                pos = s.indexOf(from, lastPos);
            }
            if (lastPos < s.length())
                buffer.append(s.substring(lastPos, s.length()));
            s = buffer.toString();
        }
        return s;
    }

    public static ByteString[] toByteStrings(Collection c) {
        // The counter advances for null elements too, so a null element leaves a null slot at its
        // index and positions follow the collection's iteration order.
        ByteString[] array = new ByteString[c.size()];
        int i = 0;

        for (Iterator iter = c.iterator(); iter.hasNext(); i++) {
            Object o = iter.next();

            if (o != null)
                array[i] = new ByteString(o.toString());
        }
        return array;
    }

    public static int commonSuffixLength(String s1, String s2) {
        // Compares backwards from the last characters for at most the shorter length: ("running",
        // "sing") matches g, n, i and then stops at n versus s, giving 3. If one string ends with
        // the other, the shorter length is returned.
        int threshold = s1.length() > s2.length() ? s2.length() : s1.length();

        int len = 0;
        while (len < threshold) {
            if (s1.charAt(s1.length() - len - 1) !=
                s2.charAt(s2.length() - len - 1))
                return len;
            len++;
        }
        return threshold;
    }

    /**
     * Greedy count of the leading characters of pattern found in order in text: ("axbyc", "abc")
     * gives 3, ("acb", "abc") gives 2.
     */
    public static int subsequenceMatchLength(String text, String pattern) {
        int matchLen = 0;
        for (int i = 0; i < text.length(); i++) {
            // Checked before pattern.charAt(matchLen) is read, since that index would be out of
            // range once the whole pattern has matched; an empty pattern thus gives 0.
            if (matchLen == pattern.length())
                return matchLen;
            if (text.charAt(i) == pattern.charAt(matchLen)) {
                matchLen++;
            }
        }
        return matchLen;
    }

    /** reverse the strings and find the matching chars.
     */
    public static int reverseSubsequenceMatchLength(String text, String pattern) {
        // Walks both strings from their ends, stepping back in pattern on each match: ("acb",
        // "abc") matches only the trailing c and gives 1.
        int patternPos = pattern.length() - 1;
        for (int i = text.length() - 1; i >= 0; i--) {
            // Stops before pattern.charAt(-1) would be read once the whole pattern has matched
            // partway through text.
            if (patternPos == -1)
                return pattern.length();
            if (text.charAt(i) == pattern.charAt(patternPos))
                patternPos--;
        }
        // Characters after patternPos are the matched ones: a length of 3 with patternPos at 1
        // means one match.
        return pattern.length() - 1 - patternPos;
    }

    /**
     * Convert the first character to lowercase.
     */
    public static String decapitalize(String s) {
        // Empty input is returned as is, because charAt(0) would throw.
        if (s.length() == 0)
            return s;
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            first = Character.toLowerCase(first);
            s = new StringBuffer().append(first).append(s.substring(1)).toString();
        }
        return s;
    }

    /**
     * Return a byte array from the given string using iso-8859-1
     */
    public static byte[] toIso88591Bytes(String s) {
        try {
            // ISO-8859-1 is a charset every Java platform must support, so the InternalError marks
            // a broken runtime; characters outside it are encoded as '?'.
            return s.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new InternalError("iso-8859-1 encoding support required");
        }
    }

    /**
     * Replace every character that is not a letter, digit, underscore
     * or hyphen by an underscore
     */
    public static String sanitizeIdentifier(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c=='-')
                ;
            else {
                // replace swaps every occurrence of c at once, so later copies are already '_'
                // when reached, and the length stays the same, keeping i valid: "a.b c" gives
                // "a_b_c".
                s = s.replace(c, '_');
            }
        }
        return s;
    }
}
