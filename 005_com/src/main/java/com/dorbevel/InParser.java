/*
 * Parses a membership test. The tokens before the keyword must give a string expression, and the
 * first token after it must be a parenthesised list of quoted string literals separated by commas.
 * The list text is tokenized again and read as literal, separator, literal and so on, with each
 * literal unquoted and collected into a match predicate. The alternate keyword produces the
 * negated form.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InParser
    implements ComplexOperatorParser
{

    public InParser(String s, String s1)
    {
        keyword = new CharString(s);
        altKeyword = s1 != null ? new CharString(s1) : null;
    }

    public boolean matchesToken(CharString charstring)
    {
        return keyword.equalsIgnoreCase(charstring) || altKeyword != null && altKeyword.equalsIgnoreCase(charstring);
    }

    public Expression parse(ExpressionParser expressionparser, CharString charstring, List list, List list1)
        throws CompilationException
    {
        // The negated form is selected when the matched token is the alternate keyword.
        boolean flag = charstring.equalsIgnoreCase(altKeyword);
        Expression expression = expressionparser.parse(list);
        if(!(expression instanceof StringValueProvider))
            throw new CompilationException("Expected a string expression for the left side of 'in'");
        if(list1.isEmpty())
        {
            throw new CompilationException("Expected '(' to follow 'in'");
        } else
        {
            CharString charstring1 = (CharString)list1.get(0);
            if(!charstring1.startsWith("("))
                throw new CompilationException("Expected '(' to follow 'in'");
            // Tokenize the text between the parentheses: 'a', 'b', ...
            Iterator iterator = expressionparser.tokenize(charstring1.slice(1, charstring1.getLength() - 1)).iterator();
            ArrayList arraylist = new ArrayList();
            // An empty list such as () is rejected before the loop starts.
            if(!iterator.hasNext())
                throw new CompilationException("Expected string literal to follow '(' in 'in'");
            // The loop alternates between a literal and a separator: a comma continues, ')' ends
            // the list, and running out of tokens also ends it. For example, 'a', 'b' gives a and
            // b, while 'a' 'b' fails because the second token is neither a comma nor ')'.
            do
            {
                if(!iterator.hasNext())
                    break;
                CharString charstring2 = (CharString)iterator.next();
                // A literal must both start and end with a single quote.
                if(!charstring2.startsWith("'") || !charstring2.endsWith("'"))
                    throw new CompilationException((new StringBuffer()).append("Expected string literal to follow in 'in' expression, not: '").append(charstring2).append("'").toString());
                arraylist.add(QuotedLiteralParser.unquote(charstring2));
                if(!iterator.hasNext())
                    break;
                CharString charstring3 = (CharString)iterator.next();
                if(charstring3.equalsString(","))
                    continue;
                if(!charstring3.equalsString(")"))
                    throw new CompilationException("Expected ',' or ')' to follow in 'in' expression");
                break;
            } while(true);
            // Each unquoted literal must be a StringValueProvider for the copy into the typed
            // array to succeed.
            return new MatchPredicate((StringValueProvider)expression, (StringValueProvider[])arraylist.toArray(new StringValueProvider[arraylist.size()]), flag);
        }
    }

    public Expression apply(ExpressionParser expressionparser, CharString charstring, Expression expression, Expression expression1)
        throws CompilationException
    {
        throw new InternalError("Should not be called, complex");
    }

    private CharString keyword;
    private CharString altKeyword;
}
