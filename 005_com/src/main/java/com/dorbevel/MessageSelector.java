package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.HashMap;
import java.util.Map;

import javax.jms.InvalidSelectorException;

/**
 * Encapsulates a message selector expression.
 *
 */
public class MessageSelector
{
	/**
	 * One lexer instance is shared by every selector, so parsing must not keep per-call state in
	 * it.
	 */
	private static final SelectorLexer parser = new SelectorLexer();
	private static final Map selectorCache = new HashMap();

	protected BooleanExpression condition;
	protected String selector;

	/**
	 * Construct a message selector from the specified source string. The
	 * conditional expression is parsed and compiled; an empty string
	 * selects every message.
	 *
	 * @param selectorString the selector string.
	 *
	 * @exception CompilationException if a parsing or translation exception occurs.
	 */
	public MessageSelector(String selectorString) throws CompilationException {
		// A null string is not accepted, since length() is called on it.
		if (selectorString.length() == 0)
			condition = new ConstantIntValue(1);
		else {
			Expression expr = parser.parse(new CharString(selectorString));
			if (expr instanceof BooleanExpression)
				condition = (BooleanExpression)expr;
			else
				throw new CompilationException('\'' + selectorString + "' is not a boolean expression");
		}
		selector = selectorString;
	}

	/**
	 * Determine if the given message matches this selector.
	 *
	 * @param message the message to test
	 *
	 * @return true if this selector matches the specified message.
	 */
	public boolean matches(DorbevelMessage message) {
		// Only an exact 1 counts as a match.
		return condition.evaluate(message) == 1;
	}

	/**
	 * Return the selector string used to construct this selector.
	 *
	 * @return the selector string.
	 */
	public String getSelector() {
		return selector;
	}

	/**
	 * Compile a MessageSelector for the specified selector string using a
	 * cache of previously compiled selectors.
	 *
	 * @param selectorString the selector string.
	 *
	 * @return a compiled MessageSelector object.
	 *
	 * @exception InvalidSelectorException if the selector string is not a valid
	 *    message selector.
	 */
	public static MessageSelector compileCached(String selectorString) throws InvalidSelectorException {
		synchronized (selectorCache) {
			try {
				MessageSelector selector = (MessageSelector)selectorCache.get(selectorString);
				if (selector == null) {
					selector = new MessageSelector(selectorString);
					selectorCache.put(selectorString, selector);
				}
				return selector;
			} catch (CompilationException e) {
				throw new InvalidSelectorException(e.getMessage());
			}
		}
	}
}
