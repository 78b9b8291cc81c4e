package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.List;

/**
 * Specialized expression parser for standard message selectors. This parser
 * uses a rewrite pass to modify the token list in order to implement the
 * "between" operation and the other multi-word operators. Be very careful
 * not to modify this parser in a manner that is not re-entrant.
 * 
 */
public class SelectorLexer extends ExpressionParser {
	/**
	 * Multi-word entries such as "not between" or "is not null" only exist as single tokens after
	 * finishTokens merges them.
	 */
	private static final SelectorOperator[] operators2 = {
		// Boolean operators
		new AndParser("or"),
		new OrParser("and"),
		new NotParser("not"),
		// Specialized operators ("between", "is null", "in" and "like")
		new BetweenParser("between", "not between"),
		new IsNullParser("is null", "is not null"),
		new InParser("in","not in"),
		new LikeParser("like","not like"),
		// Comparison and arithmetic operators
		new EqualsParser("="),
		new NumericAddParser(">"),
		new GreaterOrEqualOperator(">="),
		new NumericSubtractParser("<"),
		new LessOrEqualOperator("<="),
		new NotEqualsParser("<>"),
		new NumericMultiplyParser("^"),
		new NumericOperatorParser("+"),
		new NumericOperator("-"),
		new BinaryOperator2("/"),
		new MultiplyOperator("*"),
		// Parentheses to override default precedence
		new DelimitedExpression("(",")"),
		// and now some constant matchers
		new ConstantMatcher("true", true, 1),
		new ConstantMatcher("false", true, 0),
		// and some primitives
		new NumberToken(),
		new NegationOperator(),
		new QuotedLiteralParser(),
		new VariableParser()
	};

	public SelectorLexer() {
		setOperators(operators2);
	}

	/**
	 * Example: [x, between, 1, +, 2, and, 5] with position 1 finds "and" at 5, merges tokens 2 to
	 * 4 into one "1 + 2" token, then drops "and", giving [x, between, "1 + 2", 5]. An "and" right
	 * after "between" is an error.
	 */
	protected void rewriteBetween(List expressions, CharString self, int position) throws CompilationException {
		int upto = indexOfToken(new CharString("and"), expressions, position + 1, true);
		// Handle case of multiple expressions preceding the "and".
		if (upto > position + 2) {
			int start = ((CharString)expressions.get(position + 1)).offset;
			int end = ((CharString)expressions.get(upto - 1)).getEnd();
			expressions.set(position + 1, new CharString(self.data, start, end-start));
			for (int i = position + 2; i < upto; i++)
				expressions.remove(position + 2);
		}
		if (upto == position + 1)
			throw new CompilationException("Expected numeric expression to follow 'between'");
		expressions.remove(position + 2);	// drop the "and" token
	}
	
	protected List finishTokens(List expressions) throws CompilationException {
		for (int i = 0; i < expressions.size(); i++) {
			CharString ts = (CharString)expressions.get(i);

			// Perform some rewriting to create specialized mnemonic operators.
			// Take care to correctly process the associated string comparison
			// operators in a manner consistent with the odd (non-postfix) nature
			// of these operators.
			if (ts.equalsIgnoreCase("between")) {
				rewriteBetween(expressions, ts, i);
			} else if (ts.equalsIgnoreCase("not")) {
				// Check for all of the combinations starting with the word "not".
				if (expressions.size() > i+1) {
					CharString nextString = (CharString)expressions.get(i+1);
					if (nextString.equalsIgnoreCase("in")) {
						expressions.remove(i+1);
						expressions.set(i, new CharString("not in"));
					} else if (nextString.equalsIgnoreCase("between")) {
						expressions.remove(i+1);
						expressions.set(i,new CharString("not between"));
						// After the "between" token is removed, index i holds the merged operator,
						// so the same rewrite applies to the lower bound.
						rewriteBetween(expressions, ts, i);
					} else if (nextString.equalsIgnoreCase("like")) {
						expressions.remove(i+1);
						expressions.set(i,new CharString("not like"));
					}
				}
			} else if (ts.equalsIgnoreCase("is")) {
				// "is not null" is folded here, when the loop reaches "is", before it can get to
				// the following "not".
				if (expressions.size() > i+1) {
					if (((CharString)expressions.get(i+1)).equalsIgnoreCase("null")) {
						expressions.remove(i+1);
						expressions.set(i, new CharString("is null"));
					} else if (expressions.size() > i+2 && ((CharString)expressions.get(i+1)).equalsIgnoreCase("not") && ((CharString)expressions.get(i+2)).equalsIgnoreCase("null")) {
						expressions.remove(i+2);
						expressions.remove(i+1);
						expressions.set(i, new CharString("is not null"));
					}
				}
			}
		}
		return expressions;
	}

	public boolean isFunction(CharString ts) {
		if (	ts.equalsIgnoreCase("null")
			||	ts.equalsIgnoreCase("is")
			||	ts.equalsIgnoreCase("between")
			||	ts.equalsIgnoreCase("escape"))
		{
			return true;
		}
		return false;
	}
}
