package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.List;

public class SelectorParser
      extends ExpressionParser
{
    /**
     * Operator table handed to ExpressionParser. The "is null" and "is not null" entries only
     * match because filterTokens first merges IS, NOT and NULL into those single tokens.
     */
    private final static SelectorOperatorTable [] OPERATORS =
    {
        new StringContainsOperator("OR"),
        new ContainsCondition("AND"),
        new ContainsFilter("NOT"),
        new BetweenParser("BETWEEN"),
        new NullCheckParser("is null","is not null"),
        new LikeParser("LIKE"),
        new EqualsOperator("="),
        new NumericEqualsOperator(">"),
        new GreaterOrEqualOperator(">="),
        new NumericNotEqualsOperator("<"),
        new LessOrEqualOperator("<="),
        new NotEqualsOperatorFactory("<>"),
        new NumericLessOperator("^"),
        new NumericGreaterOperator("+"),
        new SubtractOperator("-"),
        new DivideOperator("/"),
        new MultiplyOperator("*"),
        new DelimitedTextRule("(", ")"),
        new CharStringMatchRule("true",true,1),
        new CharStringMatchRule("false",true,0),
        new NumberConstantFactory(),
        new StringLiteralParser(),
        new ParameterExpressionFactory()
    };

    public SelectorParser()
    {
        super();
        setOperators(OPERATORS);
    }

    /**
     * Merges the operands of BETWEEN and the IS [NOT] NULL tokens into single tokens.
     */
    protected List filterTokens( List tokenList )
          throws CompilationException
    {
        // BETWEEN example: [x, BETWEEN, 1, +, 2, and, 5] becomes [x, BETWEEN, "1 + 2", 5]. The
        // lower bound is merged into one token spanning the original text, and "and" is dropped.
        for (int x=0; x<tokenList.size(); x++)
        {
            CharString parm = (CharString)tokenList.get(x);

            if (parm.equalsText("BETWEEN"))
            {

                // we need to convert the stuff between "between" and "and" into a single token, or
                // subsequent phases will treat all the infix stuff as one expression, which
                // will, of course, fail.
                int endidx = indexOfToken(new CharString("and"), tokenList,x+1, true);

                // A lower bound of one token (endidx == x+2) needs no merge; only "and" is
                // removed.
                if (endidx > (x+2))
                {
                    // ok, convert all those tokens into a single token

                    int start = ((CharString)tokenList.get(x+1)).offset;
                    int end = ((CharString)tokenList.get(endidx-1)).endOffset();
                    tokenList.set( x+1, new CharString( parm.data, start, end - start));

                    // and remove the other tokens from the list
                    for (int i=x+2; i<endidx; i++)
                    {
                        tokenList.remove(x+2);
                    }
                }

                // "and" right after BETWEEN leaves no lower bound.
                if (endidx == x+1)
                    throw new CompilationException("Expected numeric expression to follow 'between'");

                // finally, remove the "and" token, as it is no longer needed
                tokenList.remove(x+2);
            }
            else if (parm.equalsText("IS") && tokenList.size() > x+1)
            {
                // need to have one or two tokens after this. token x+1 is "null", or "not", and
                // then token x+2 should be "null"

                if (((CharString)tokenList.get(x+1)).equalsText("null"))
                {
                    // [a, IS, null] becomes [a, "is null"]. IS followed by anything other than
                    // null or "not null" is left unchanged.
                    tokenList.remove( x+1); // remove the null immediately afterwards

                    // OK, now token x should be changed to say "is null".

                    tokenList.set(x, new CharString("is null"));
                }                    
                else if (tokenList.size() > x+2 && 
                        ((CharString)tokenList.get(x+1)).equalsText("not") &&
                        ((CharString)tokenList.get(x+2)).equalsText("null"))
                {
                    tokenList.remove( x+2 ); // remove the null immediately afterwards
                    tokenList.remove( x+1 ); // remove the "not" immediately afterwards
                    tokenList.set(x, new CharString("is not null"));
                }                    
            }
        }

        return tokenList;
    }
}
