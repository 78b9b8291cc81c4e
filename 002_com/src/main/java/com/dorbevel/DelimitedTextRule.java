/*
 * Recognizes text wrapped in a fixed prefix and suffix and parses only the part between them as an
 * expression; createExpression assumes isOperator already accepted the string.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class DelimitedTextRule implements SelectorOperatorTable
{
    private CharString prefix, suffix;

    public Marker2 createExpression (ExpressionParser parser, CharString string, Marker2 leftMarker, Marker2 rightMarker) throws CompilationException
    {
        // With prefix "(" and suffix ")", the text "(a+b)" becomes substring(1, 4), that is "a+b".
        return parser.parse (string.substring (prefix.length(), string.length()- suffix.length()));
    }

    public DelimitedTextRule (String prefix, String suffix)
    {
        this.prefix = new CharString (prefix);
        this.suffix = new CharString (suffix);
    }

    public boolean isOperator (CharString string)
    {
        return string.startsWith (prefix) && string.endsWith (suffix);
    }

}
