/*
 * Walks a byte array of Java source between position and limit, splitting it into tokens and
 * skipping over string and character literals, comments and balanced (), [] and {} groups. The
 * skip methods recurse into each other for nesting and record each group's end in cachedEnds,
 * keyed by the offset just after its opening byte, so rescanning a group is a single array lookup.
 * Tokens come back either as ByteString views made by the shared CompilerContext or as a long with
 * the start in the high 32 bits and the end in the low 32, where -1 means end of input. reset must
 * run before any scanning, since it supplies the source, limit and cache.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.JavaCompilationException;
import com.dorbevel.compiler.java.VariableDefinitionStatement;
import com.dorbevel.util.ByteString;

public class SourceScanner
{
    public int                    position;
    public int                    limit;
    public byte[]                 source;
    /**
     * Indexed by absolute source offset; a stored value is the offset just past a group's closing
     * byte and is always positive, so zero can stand for not yet computed.
     */
    private int[]                 cachedEnds;
    public CompilerContext        context;
    public VariableDefinitionStatement pendingDeclaration;

    /**
     * Expects the offset just after an opening double quote and returns the offset just past the
     * closing one; a backslash skips the byte after it, so in "a\"b" the escaped quote is passed
     * over and the result lies past the final quote. Reaching limit first throws, citing the bytes
     * from just after the opening quote to limit.
     */
    public int skipString(int offset)
        throws CompilationException
    {
        int cachedEnd = cachedEnds[offset];

        if (cachedEnd != 0)
        {
            return cachedEnd;
        }

        int    start = offset;
        byte[] b     = source;

        while (true)
        {
            if (offset >= limit)
            {
                throw new JavaCompilationException("\" expected", 
                                                   context.newByteString(b, 
                                                            start, 
                                                            limit - start));
            }

            switch (b[offset++])
            {
            case (byte)'\"':
                cachedEnds[start] = offset;

                return offset;

                // escaped character inside string, skip!
            case (byte)'\\':
                offset++;
            }
        }
    }

    public static boolean matchesDelimiter(byte candidate, String delimiters)
    {
        if (delimiters == null)
        {
            return false;
        }
        
        // Identity checks against the literals "." and "[]." are fast paths for callers passing
        // those constants; any other String, including an equal but distinct one, falls through to
        // the general loop, which gives the same answer.
        if (delimiters == ".")
        {
            if (candidate != (byte)'.')
            {
                return false;
            }
            
            return true;
        }
        
        if (delimiters == "[].")
        {
            return candidate == (byte)'.' || candidate == (byte)'[' || candidate == (byte)']';
        }
        
        for (int i = 0; i < delimiters.length(); i++)
        {
            if (candidate == (byte)delimiters.charAt(i))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the offset just past the first top-level occurrence of terminator, passing over
     * literals, comments and bracketed groups whole; without a match it returns the scan end
     * instead of throwing. With skipAfterCurlyBrace set, the end of the first {} group also ends
     * the scan.
     */
    public int skipTo(int offset, byte terminator, boolean skipAfterCurlyBrace)
        throws CompilationException        
    {
        byte[] b = source;

        while (offset < limit)
        {
            byte current = b[offset++];

            switch (current)
            {
            case (byte)'\"':
                offset = skipString(offset);

                break;

            // Character literals are skipped inline: an escape jumps past the backslash and the
            // escaped byte, then bytes are consumed up to and including the closing quote, so '\''
            // does not end early. The continue skips the terminator test, so a single quote can
            // never be the terminator.
            case (byte)'\'':

                if (offset < limit && b[offset] == '\\')
                {
                    offset += 2;
                }

                while (offset < limit && b[offset++] != '\'')
                {
                    ;
                }

                continue;

            default:
                break;

            case (byte)'{':
                offset = skipBraces(offset);

                if (skipAfterCurlyBrace)
                {
                    return offset;
                }

                break;

            case (byte)'(':
                offset = skipParens(offset);

                break;

            case (byte)'[':
                // Unlike '(' and a double quote, which reach the terminator test after their group
                // is skipped, '[' and comments continue, so a terminator of '[' never matches.
                offset = skipSquareBrackets(offset);

                continue;

            case (byte)'/':
                if (offset < limit)
                {
                    if (b[offset] == (byte)'/')
                    {
                        offset = skipLineComment(offset);
                        
                        continue;
                    }
                    else if (b[offset] == (byte)'*')
                    {
                        offset = skipBlockComment(offset + 1);
                    
                        continue;
                    }    
                }

                break;
            }

            // current is still the opening byte after a group was skipped, so a terminator of '('
            // returns just past the matching ')'.
            if (current == terminator)
            {
                return offset;
            }
        }

        return offset;
    }

    /**
     * Packs a ByteString's bounds the same way readTokenRange does; for offset 10 and length 3 the
     * result is (10 << 32) + 13.
     */
    public static long rangeOf(ByteString c)
    {
        return ((long)c.offset << 32) + (c.offset + c.length);
    }

    public int skipBlockComment(int offset)
    {
        int cachedEnd = cachedEnds[offset];

        if (cachedEnd != 0)
        {
            return cachedEnd;
        }

        byte[] b     = source;
        int    start = offset;

        offset += 2;

        while (offset < limit)
        {
            if (b[offset - 1] == '/' && b[offset - 2] == '*')
            {
                break;
            }

            offset++;
        }

        cachedEnds[start] = offset;

        return offset;
    }

    /**
     * Compares a packed range from readTokenRange with c byte by byte; the -1 end-of-input marker
     * unpacks to an end of -1 and never matches.
     */
    public static boolean matchesRange(byte[]     b, long range, ByteString c)
    {
        int end = (int)(range);

        if (end == -1)
        {
            return false;
        }

        int start      = (int)(range >> 32);
        int len        = end - start;

        if (len != c.length)
        {
            return false;
        }

        byte[] otherBuffer = c.data;
        int    offset      = c.offset;

        for (int i = 0; i < len; i++)
        {
            if (b[start + i] != otherBuffer[offset + i])
            {
                return false;
            }
        }

        return true;
    }

    public static boolean matchesRange(byte[]     b, 
                                       int start, int end, ByteString c)
    {
        if (end == -1)
        {
            return false;
        }

        int len        = end - start;

        if (len != c.length)
        {
            return false;
        }

        byte[] otherBuffer = c.data;
        int    offset      = c.offset;

        for (int i = 0; i < len; i++)
        {
            if (b[start + i] != otherBuffer[offset + i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True only for a one-byte range holding '('; isSemicolonRange, isOpenBrace and isCloseParen
     * follow the same pattern.
     */
    public static boolean isOpenParen(byte[] source, long range)
    {
        int end   = (int)(range);

        if (end == -1)
        {
            return false;
        }

        int start = (int)(range >> 32);

        return start == end - 1 && source[start] == '(';
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public int getPosition()
    {
        return this.position;
    }


    public ByteString readToken(boolean updatePosition, String delimiters,
                                String   errorMessage)
        throws CompilationException
    {
        return readToken(updatePosition, delimiters, position, errorMessage);
    }

    /**
     * A ';', '(' or ')' sitting exactly at offset is returned at once as a one-byte token;
     * otherwise whitespace and comments are skipped first. A token is a run of letters, digits,
     * underscores and bytes listed in delimiters, and a first byte that is none of these forms a
     * token by itself. For "  java.lang.String x", delimiters "." yield java.lang.String, while
     * null delimiters yield java, and the next read gives ".".
     */
    public ByteString readToken(boolean updatePosition, String delimiters,
                                int      offset, String errorMessage)
        throws CompilationException
    {
        byte[] b = source;

        if (offset < limit)
        {
            byte current = b[offset];

            if (current == (byte)';' || current == (byte)'(' || current == (byte)')')
            {
                if (updatePosition)
                {
                    position = offset + 1;
                }

                return context.newByteString(b, offset, 1);
            }

            // skip whitespace and comments
            do
            {
                current = b[offset++];

                if (current == '/' && offset < limit)
                {
                    if (b[offset] == '/')
                    {
                        offset = skipLineComment(offset);
                        
                        continue;
                    }
                    else if (b[offset] == '*')
                    {
                        offset = skipBlockComment(offset + 1);
                        
                        continue;
                    }
                }

                if (!isWhitespace(current))
                {
                    offset--;

                    break;
                }
            }
            while (offset < limit);
        }

        // At end of input this throws with a zero-length view at limit - 1 when errorMessage is
        // given, and otherwise returns null; a tracked position moves to where the skip stopped.
        if (offset >= limit)
        {
            if (updatePosition)
            {
                position = offset;
            }

            if (errorMessage != null)
            {
                throw new JavaCompilationException(
                                        errorMessage, context.newByteString(source, limit - 1, 0));
            }

            return null;
        }

        int start = offset;

        while (offset < limit
               && ((b[offset] >= 'a' && b[offset] <= 'z') || (b[offset] >= 'A'
                                                              && b[offset] <= 'Z') || (b[offset] >= '0'
                                                                                       && b[offset] <= '9') || b[offset] == '_'
               || matchesDelimiter(b[offset], delimiters)))
        {
            offset++;
        }

        // Guarantees progress: a byte that can start no token, such as '+', is returned alone.
        if (start == offset)
        {
            offset++;
        }

        if (updatePosition)
        {
            position = offset;
        }

        return context.newByteString(b, start, offset - start);
    }

    public ByteString readToken(boolean updatePosition, String delimiters)
        throws CompilationException
    {
        return readToken(updatePosition, delimiters, null);
    }

    public static boolean isSemicolonRange(byte[] source, long range)
    {
        int end   = (int)(range);

        if (end == -1)
        {
            return false;
        }

        int start = (int)(range >> 32);

        return start == end - 1 && source[start] == ';';
    }

    /**
     * Expects the offset just past '[' and returns the offset just past its matching ']',
     * recursing into nested groups; a ')' at this level throws at the position of that ')', and
     * reaching limit throws ']' expected.
     */
    public int skipSquareBrackets(int      offset)
        throws CompilationException
    {
        int cachedEnd = cachedEnds[offset];

        if (cachedEnd != 0)
        {
            return cachedEnd;
        }

        int    start = offset;
        byte[] b     = source;

        while (true)
        {
            if (offset >= limit)
            {
                throw new JavaCompilationException("']' expected", context.newByteString(b, offset, 0));
            }

            switch (b[offset++])
            {
            case (byte)'\"':
                offset = skipString(offset);

                break;

            case (byte)'\'':

                if (offset < limit && b[offset] == '\\')
                {
                    offset += 2;
                }

                while (offset < limit && b[offset++] != '\'')
                {
                    ;
                }

                break;

            case (byte)'(':
                offset = skipParens(offset);

                break;

            case (byte)')':
                offset--;

                throw new JavaCompilationException("')' expected", context.newByteString(b, offset, 0));

            case (byte)'{':
                offset = skipBraces(offset);

                break;

            case (byte)'[':
                offset = skipSquareBrackets(offset);

                break;

            case (byte)']':
                cachedEnds[start] = offset;

                return offset;

            case (byte)'/':
                if (offset < limit)
                {
                    if (b[offset] == (byte)'/')
                    {
                        offset = skipLineComment(offset);
                    }
                    else if (b[offset] == (byte)'*')
                    {
                        offset = skipBlockComment(offset + 1);
                    }
                }

                break;

            }
        }
    }

    /**
     * Mirrors skipSquareBrackets for '(' groups: a '}' at this level throws at the position of the
     * brace.
     */
    public int skipParens(int      offset)
        throws CompilationException
    {
        int cachedEnd = cachedEnds[offset];

        if (cachedEnd != 0)
        {
            return cachedEnd;
        }

        int    start = offset;
        byte[] b     = source;

        while (true)
        {
            if (offset >= limit)
            {
                throw new JavaCompilationException("')' expected", context.newByteString(b, offset, 0));
            }

            switch (b[offset++])
            {
            case (byte)'\"':
                offset = skipString(offset);

                break;

            case (byte)'\'':

                if (offset < limit && b[offset] == '\\')
                {
                    offset += 2;
                }

                while (offset < limit && b[offset++] != '\'')
                {
                    ;
                }

                break;

            case (byte)'(':
                offset = skipParens(offset);

                break;

            case (byte)'[':
                offset = skipSquareBrackets(offset);

                break;

            case (byte)'{':
                offset = skipBraces(offset);

                break;

            case (byte)'}':
                offset--;

                throw new JavaCompilationException(
                                        "Expected ')'", context.newByteString(source, offset, 0));

            case (byte)')':
                cachedEnds[start] = offset;

                return offset;

            case (byte)'/':
                if (offset < limit)
                {
                    if (b[offset] == (byte)'/')
                    {
                        offset = skipLineComment(offset);
                    }
                    else if (b[offset] == (byte)'*')
                    {
                        offset = skipBlockComment(offset + 1);
                    }
                }

                break;
            }
        }
    }

    public static boolean isOpenBrace(byte[] source, long range)
    {
        int end   = (int)(range);

        if (end == -1)
        {
            return false;
        }

        int start = (int)(range >> 32);

        return start == end - 1 && source[start] == '{';
    }

    public int getLimit()
    {
        return limit;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public static boolean isCloseParen(byte[] source, long range)
    {
        int end   = (int)(range);

        if (end == -1)
        {
            return false;
        }

        int start = (int)(range >> 32);

        return start == end - 1 && source[start] == ')';
    }

    /**
     * Expects a packed range as produced by readTokenRange, not the -1 marker, and wraps it in a
     * view without copying.
     */
    public ByteString rangeToString(long range)
    {
        int start = (int)(range >> 32);

        return context.newByteString(source, start, (int)range - start);
    }

    public SourceScanner(CompilerContext context)
    {
        this.context = context;
    }


    public long readTokenRange(boolean updatePosition, String delimiters)
        throws CompilationException
    {
        return readTokenRange(updatePosition, delimiters, null);
    }

    public long readTokenRange(boolean updatePosition, String delimiters,
                                   String   errorMessage)
        throws CompilationException
    {
        return readTokenRange(updatePosition, delimiters, position,
                              errorMessage);
    }

    /**
     * Same scan as readToken, but without creating a ByteString: a single ';', '(' or ')' at
     * offset gives (offset << 32) + offset + 1, and end of input gives -1 when errorMessage is
     * null.
     */
    public long readTokenRange(boolean updatePosition, String delimiters,
                                   int      offset, String errorMessage)
        throws CompilationException
    {
        byte[] b = source;

        if (offset < limit)
        {
            byte current = b[offset];

            if (current == (byte)';' || current == (byte)'(' || current == (byte)')')
            {
                if (updatePosition)
                {
                    position = offset + 1;
                }

                return ((long)offset << 32) + offset + 1;
            }

            // skip whitespace and comments
            do
            {
                current = b[offset++];

                if (current == '/' && offset < limit)
                {
                    if (b[offset] == '/')
                    {
                        offset = skipLineComment(offset);
                        
                        continue;
                    }
                    else if (b[offset] == '*')
                    {
                        offset = skipBlockComment(offset + 1);
                        
                        continue;
                    }
                }

                if (!isWhitespace(current))
                {
                    offset--;

                    break;
                }
            }
            while (offset < limit);
        }

        if (offset >= limit)
        {
            if (updatePosition)
            {
                position = offset;
            }

            if (errorMessage != null)
            {
                throw new JavaCompilationException(
                                        errorMessage, context.newByteString(source, limit - 1, 0));
            }

            return -1;
        }

        int start = offset;

        while (offset < limit
               && ((b[offset] >= 'a' && b[offset] <= 'z') || (b[offset] >= 'A'
                                                              && b[offset] <= 'Z') || (b[offset] >= '0'
                                                                                       && b[offset] <= '9') || b[offset] == '_'
               || matchesDelimiter(b[offset], delimiters)))
        {
            offset++;
        }

        if (start == offset)
        {
            offset++;
        }

        if (updatePosition)
        {
            position = offset;
        }

        // For a token from 12 to 16 this is (12 << 32) + 16; rangeToString turns it back into a
        // view.
        return ((long)start << 32) + offset;
    }


    //
    // whitespaces
    //

    public int skipLineComment(int offset)
    {
        // Stops just past the first '\r' or '\n', or at limit; for a "\r\n" ending, the '\n' is
        // left for the whitespace skip.
        byte[] b = source;

        while (offset < limit)
        {
            byte current = b[offset++];

            if (current == (byte)'\r' || current == (byte)'\n')
            {
                break;
            }
        }

        return offset;
    }

    /**
     * Zero-length views that mark a location in the source without covering any text.
     */
    public ByteString emptyAtPosition()
    {
        return context.newByteString(source, position, 0);
    }

    public ByteString emptyAtLimit()
    {
        return context.newByteString(source, limit, 0);
    }
    
    /**
     * Only space, tab, CR and LF count; a form feed, for instance, is not whitespace here and
     * would be read as a token.
     */
    public static boolean isWhitespace(byte candidate)
    {
        return candidate == (byte)' ' || candidate == (byte)'\t' || candidate == (byte)'\r'
               || (candidate) == (byte)'\n';
    }

    /**
     * Finds the end of one declarator or statement from start, skipping nested groups, literals
     * and comments. The offset just past a ';' is returned as is, and the offset just past a ','
     * is returned negated, so the sign tells the caller which byte ended the scan. For "a, b;" the
     * result from 0 is -2, and from 2 it is 5.
     */
    public int findStatementEnd(int start)
        throws CompilationException
    {
        byte[] b = source;
        int    position = start;

        while (true)
        {
            if (position >= limit)
            {
                // The error points at the last byte scanned, as a one-byte ByteString created
                // directly instead of drawn from the context's pool.
                throw new JavaCompilationException(
                                        "Expected ';'", new ByteString(source, position - 1, 1));
            }

            byte current = b[position++];

            switch (current)
            {
            case (byte)',':
                return -position;

            case (byte)';':
                return position;

            case (byte)'{':
                position = skipBraces(position);

                break;

            default:
                continue;

            case (byte)'[':
                position = skipSquareBrackets(position);

                break;

            case (byte)'(':
                position = skipParens(position);

                break;

            case (byte)'/':
                if (position < limit)
                {
                    if (b[position] == (byte)'/')
                    {
                        position = skipLineComment(position);
                    }
                    else if (b[position] == (byte)'*')
                    {
                        position = skipBlockComment(position + 1);
                    }
                }

                break;

            case (byte)'\"':
                position = skipString(position);

                break;

            case (byte)'\'':

                if (position < limit && b[position] == '\\')
                {
                    position += 2;
                }

                while (position < limit && b[position++] != '\'')
                {
                    ;
                }
            }
        }
    }


    /**
     * The limit argument is a length counted from position: reset(src, 100, 50, ends) scans bytes
     * 100 to 149 and sets limit to 150. cachedEnds is read at offsets up to limit, so it needs
     * more than limit entries, and any nonzero entry must be an end computed for this same source.
     */
    public void reset(byte[] source, int position, int limit, int[] cachedEnds)
    {
        this.source     = source;
        this.position   = position;
        this.limit      = position + limit;
        this.cachedEnds = cachedEnds;
    }

    /**
     * Same walk for '{' groups, throwing on a stray ')' or on reaching limit.
     */
    public int skipBraces(int offset)
        throws CompilationException
    {
        int cachedEnd = cachedEnds[offset];

        if (cachedEnd != 0)
        {
            return cachedEnd;
        }

        int    start = offset;
        byte[] b     = source;

        while (true)
        {
            if (offset >= limit)
            {
                throw new JavaCompilationException("'}' expected", context.newByteString(b, offset, 0));
            }

            switch (b[offset++])
            {
            case (byte)'{':
                offset = skipBraces(offset);

                break;

            case (byte)'[':
                offset = skipSquareBrackets(offset);

                break;

            case (byte)'(':
                offset = skipParens(offset);

                break;

            case (byte)')':
                offset--;

                throw new JavaCompilationException("')' expected", context.newByteString(b, offset, 0));

            case (byte)'}':
                cachedEnds[start] = offset;

                return offset;

            case (byte)'\"':
                offset = skipString(offset);

                break;

            case (byte)'\'':

                if (offset < limit && b[offset] == '\\')
                {
                    offset += 2;
                }

                while (offset < limit && b[offset++] != '\'')
                {
                    ;
                }

                break;

            case (byte)'/':
                if (offset < limit)
                {
                    if (b[offset] == (byte)'/')
                    {
                        offset = skipLineComment(offset);
                    }
                    else if (b[offset] == (byte)'*')
                    {
                        offset = skipBlockComment(offset + 1);
                    }
                }

                break;
            }
        }
    }
}
