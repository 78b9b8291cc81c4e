/*
 * Parses a pattern match. The tokens before the keyword form a string expression, the first token
 * after it must be a string literal pattern, and an optional escape clause sets the escape
 * character. The pattern condition receives '_', '%' and the escape character, and the alternate
 * keyword makes it negated.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.List;

public class LikeParser
    implements ComplexOperatorParser
{

    public LikeParser(String s, String s1)
    {
        keyword = new CharString(s);
        altKeyword = s1 != null ? new CharString(s1) : null;
    }

    public boolean matchesToken(CharString charstring)
    {
        return charstring.equalsIgnoreCase(keyword) || altKeyword != null && altKeyword.equalsIgnoreCase(charstring);
    }

    public Expression parse(ExpressionParser expressionparser, CharString charstring, List list, List list1)
        throws CompilationException
    {
        boolean flag = altKeyword != null && altKeyword.equalsIgnoreCase(charstring);
        Expression expression = expressionparser.parse(list);
        if(list1.isEmpty())
            throw new CompilationException("Expected string literal to follow 'like'");
        Expression expression1 = expressionparser.parse((CharString)list1.get(0));
        // Backslash is the escape character unless an escape clause overrides it.
        char c = '\\';
        // Optional "escape 'x'" clause after the pattern
        if(list1.size() >= 2 && ((CharString)list1.get(1)).equalsIgnoreCase("escape"))
        {
            if(list1.size() == 2)
                throw new CompilationException("expected escape character definition");
            CharString charstring1 = (CharString)list1.get(2);
            // The escape literal must be exactly three characters: a quote, one character and a
            // quote. For example, '!' sets the escape to !, while '!!' is rejected.
            if(charstring1.length != 3 || charstring1.charAt(0) != '\'' || charstring1.charAt(2) != '\'')
                throw new CompilationException((new StringBuffer()).append("Expected escape character definition, not '").append(charstring1).append("'").toString());
            c = charstring1.charAt(1);
        }
        // The operand type checks run after the escape clause is read, so a bad escape definition
        // is reported before a bad operand.
        if(!(expression instanceof StringValueProvider))
            throw new CompilationException((new StringBuffer()).append("Expected string expression for the left side of like expression, not '").append(expression).append("'").toString());
        if(!(expression1 instanceof TextConstant))
            throw new CompilationException((new StringBuffer()).append("Expected literal string expression for the right side of like expression, not '").append(expression1).append("'").toString());
        else
            return new PatternCondition((StringValueProvider)expression, new CharString(((TextConstant)expression1).getStringValue(null)), '_', '%', c, flag);
    }

    public Expression apply(ExpressionParser expressionparser, CharString charstring, Expression expression, Expression expression1)
        throws CompilationException
    {
        throw new InternalError("Should call the complex version of this parser");
    }

    protected CharString keyword;
    protected CharString altKeyword;
}
