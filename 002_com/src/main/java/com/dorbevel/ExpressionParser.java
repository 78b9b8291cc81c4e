/*
 * Turns condition text into a tree of Marker2 nodes. tokenize splits the text into CharString
 * tokens, keeping quoted literals and whole parenthesized groups as single tokens and joining a
 * sign to the value after another arithmetic operator. parseTokens then splits the list at the
 * first table entry that matches any token and parses each side recursively. Table order sets
 * precedence: earlier entries split first and so bind loosest. The default table is built once and
 * shared by every parser not given its own through setOperators.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.ArrayList;
import java.util.List;

public class ExpressionParser {
	private static final String[] TRUTH_NAMES = {"false", "true", "unknown"};
	/**
	 * Shared default table, built on first use by createDefaultOperators.
	 */
	private static SelectorOperatorTable[] defaultOperators;
	private SelectorOperatorTable[] operators;

	public Marker2 parse(CharString text) throws CompilationException {
		List tokens = this.tokenize(text);
		return this.parseTokens(tokens);
	}

	/**
	 * An empty list yields VoidValue. The first table entry with any matching token wins, at that
	 * token's leftmost position (rightmost for "-" and "/", which group to the left), and both
	 * sides are parsed recursively. Throws if no entry matches
	 * any token.
	 */
	public Marker2 parseTokens(List tokens) throws CompilationException {
		if (tokens.size() == 0) {
			return new VoidValue();
		} else {
			SelectorOperatorTable[] ops = this.getOperators();

			// operators are tried in table order; the first one found splits the tokens into two sides
			for (int i = 0; i < ops.length; ++i) {
				for (int k = 0; k < tokens.size(); ++k) {
					// Example: for tokens 8, -, 3, -, 1 the subtract entry matches the second '-'
					// first, giving (8 - 3) - 1 = 4 rather than 8 - (3 - 1) = 6.
					int j = (ops[i] instanceof SubtractOperator || ops[i] instanceof DivideOperator) ? tokens.size() - 1 - k : k;
					if (ops[i].isOperator((CharString)tokens.get(j))) {
						List leftTokens = tokens.subList(0, j);
						List rightTokens = tokens.subList(j + 1, tokens.size());
						if (ops[i] instanceof ContextualOperator) {
							Marker2 m = ((ContextualOperator) ops[i]).parseContextual(this, (CharString)tokens.get(j), leftTokens, rightTokens);
							if (m != null) {
								return m;
							}
						}

						// When the matched token stands alone, both side lists are empty and each
						// parses to VoidValue.
						return ops[i].createExpression(this, (CharString)tokens.get(j), this.parseTokens(leftTokens), this.parseTokens(rightTokens));
					}
				}
			}

			throw new CompilationException(new StringBuffer().append("Unparsable block of code: ").append(tokens).toString());
		}
	}

	/**
	 * Hook applied to the finished token list; this version returns the list unchanged, and
	 * subclasses can override it.
	 */
	protected List filterTokens(List tokens) throws CompilationException {
		return tokens;
	}

	/**
	 * Returns the index of the first token equal to token, ignoring case, at or after offset. A
	 * "(" token makes the search jump past the matching ")", found by a recursive required search,
	 * so tokens inside the group are not matched. When nothing matches, returns -1, or throws if
	 * required is true.
	 */
	public int indexOfToken(CharString token, List tokens, int offset, boolean required) throws CompilationException {
		while (offset < tokens.size()) {
			CharString current = (CharString)tokens.get(offset);
			if (current.equalsIgnoreCase(token)) {
				return offset;
			}

			if (!current.equalsIgnoreCase("(")) {
				++offset;
			} else {
				// skip over a parenthesized group
				int j = this.indexOfToken(new CharString(")"), tokens, offset + 1, true);
				offset = j + 1;
			}
		}

		if (required) {
			throw new CompilationException(new StringBuffer().append("Expected '").append(token).append("'").toString());
		} else {
			return -1;
		}
	}

	/**
	 * Entries built with OR, AND and NOT come first, then the comparison symbols, then the
	 * arithmetic symbols, then the parenthesis and literal matchers, so logical operators split
	 * before comparisons and comparisons before arithmetic.
	 */
	private static SelectorOperatorTable[] createDefaultOperators() {
		if (defaultOperators == null) {
			defaultOperators = new SelectorOperatorTable[]{new StringContainsOperator("OR"), new ContainsCondition("AND"), new ContainsFilter("NOT"), new EqualsOperator("=="), new NumericEqualsOperator(">"), new TokenRuleA(">="), new NumericNotEqualsOperator("<"), new TokenRuleB("<="), new NotEqualsOperatorFactory("<>"), new NameFilter("="), new NumericLessOperator("^"), new NumericGreaterOperator("+"), new SubtractOperator("-"), new DivideOperator("/"), new TokenRuleC("*"), new DelimitedTextRule("(", ")"), new CharStringMatchRule("true", true, 1), new CharStringMatchRule("false", true, 0), new NumberConstantFactory(), new StringLiteralParser(), new ParameterExpressionFactory()};
		}

		return defaultOperators;
	}

	/**
	 * Uses the shared default table unless setOperators supplied one; the shared array itself is
	 * returned.
	 */
	protected SelectorOperatorTable[] getOperators() {
		if (this.operators == null) {
			this.operators = createDefaultOperators();
		}

		return this.operators;
	}

	protected void setOperators(SelectorOperatorTable[] s) {
		this.operators = s;
	}

	public List tokenize(CharString text) throws CompilationException {
		List tokens = new ArrayList();
		int i = 0;
		int j = 0;
		int l = text.getLength();

		char ch;
		// Skips leading spaces, newlines, tabs and carriage returns; ch is left holding the first
		// non-blank character.
		for (ch = 32; i < l && ((ch = text.charAt(i)) == 32 || ch == 10 || ch == 9 || ch == 13); ++i) {
			;
		}

		// Each pass reads one token starting at i, with ch as its first character, and leaves j at
		// its end; blanks after it are then skipped so ch holds the next token's first character.
		for (; i != l; i = j) {
			j = i;
			// A double-quoted literal is kept with its quotes and ends at the next double quote,
			// e.g. "abc" is one five-character token.
			if (ch == 34) {
				do {
					++j;
					if (j == l) {
						throw new CompilationException("Unterminated literal");
					}
				} while (text.charAt(j) != 34);

				++j;
				tokens.add(text.substring(i, j));
				i = j;
			} else if (ch == 39) {
				do {
					++j;
					if (j == l) {
						throw new CompilationException("Unterminated literal");
					}
				} while (text.charAt(j) != 39);

				++j;
				tokens.add(text.substring(i, j));
				i = j;
			} else if (ch == 40) {
				// a parenthesized subcontext becomes a single token
				for (int level = 1; ++j != l; ) {
					if (text.charAt(j) == 40) {
						++level;
					} else if (text.charAt(j) == 41 && level-- == 1) {
						++j;
						tokens.add(text.substring(i, j));
						i = j;
						break;
					}
				}

				// i reaches j only when the closing ")" was found, so any other outcome means the
				// text ended inside the group.
				if (i != j) {
					throw new CompilationException("Unterminated subcontext, missing ')'");
				}
			} else if (Character.isJavaIdentifierPart(ch) || text.charAt(j) == '.') {
				do {
					if (++j == l) {
						break;
					}
				} while (Character.isJavaIdentifierPart(text.charAt(j)) || text.charAt(j) == '.');

				tokens.add(text.substring(i, j));
				i = j;
			} else {
				// Two-character operators <=, <>, !=, >= and == are recognised by looking one
				// character ahead; otherwise the single character becomes the token.
				if (ch == 60) {
					i = ++j;
					if (j < l && text.charAt(j) == 61) {
						j = ++i;
						tokens.add(text.substring(j - 2, j));
					} else if (j < l && text.charAt(j) == 62) {
						j = ++i;
						tokens.add(text.substring(j - 2, j));
					} else {
						tokens.add(text.substring(j - 1, j));
					}
				} else if (ch == 33) {
					i = ++j;
					if (j < l && text.charAt(j) == 61) {
						j = ++i;
						tokens.add(text.substring(j - 2, j));
					} else {
						tokens.add(text.substring(j - 1, j));
					}
				} else if (ch == 62) {
					i = ++j;
					if (j < l && text.charAt(j) == 61) {
						j = ++i;
						tokens.add(text.substring(j - 2, j));
					} else {
						tokens.add(text.substring(j - 1, j));
					}
				} else if (ch == 61) {
					i = ++j;
					if (j < l && text.charAt(j) == 61) {
						j = ++i;
						tokens.add(text.substring(j - 2, j));
					} else {
						tokens.add(text.substring(j - 1, j));
					}
				} else if (ch == 43) {
					// after another operator (or at the start) '+' is a sign and belongs to the following value
					CharString last = tokens.size() == 0 ? new CharString("*") : (CharString)tokens.get(tokens.size() - 1);
					if (!last.matchesString("^") && !last.matchesString("*") && !last.matchesString("-") && !last.matchesString("/") && !last.matchesString("+")) {
						j = ++i;
						tokens.add(text.substring(j - 1, j));
					} else {
						do {
							if (++j == l) {
								break;
							}
						} while (Character.isJavaIdentifierPart(text.charAt(j)) || text.charAt(j) == '.');

						tokens.add(text.substring(i, j));
						i = j;
					}
				} else if (ch == 42) {
					j = ++i;
					tokens.add(text.substring(j - 1, j));
				} else if (ch == 47) {
					j = ++i;
					tokens.add(text.substring(j - 1, j));
				} else if (ch == 94) {
					j = ++i;
					tokens.add(text.substring(j - 1, j));
				} else if (ch == 45) {
					// after another operator (or at the start) '-' is a sign and belongs to the following value
					CharString lastOne = tokens.size() == 0 ? new CharString("*") : (CharString)tokens.get(tokens.size() - 1);
					if (!lastOne.matchesString("^") && !lastOne.matchesString("*") && !lastOne.matchesString("-") && !lastOne.matchesString("/") && !lastOne.matchesString("+")) {
						j = ++i;
						tokens.add(text.substring(j - 1, j));
					} else {
						// The sign then joins the following identifier or number run, e.g. 2*-3
						// tokenizes as 2, *, -3, while 8-3 gives 8, -, 3.
						do {
							if (++j == l) {
								break;
							}
						} while (Character.isJavaIdentifierPart(text.charAt(j)) || text.charAt(j) == '.');

						tokens.add(text.substring(i, j));
						i = j;
					}
				} else {
					// Any other character becomes a one-character token.
					j = ++i;
					tokens.add(text.substring(j - 1, j));
				}
			}

			if (j == l) {
				break;
			}

			for (ch = 32; j < l && ((ch = text.charAt(j)) == 32 || ch == 10 || ch == 9 || ch == 13); ++j) {
				;
			}
		}

		return this.filterTokens(tokens);
	}
}
