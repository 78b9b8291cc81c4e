/*
 * Compiles a message selector string into a Resolvable expression with one shared SelectorParser,
 * and matches tests a message by whether that expression resolves to 1. compile keeps compiled
 * selectors in a static map keyed by exact text, and does both the lookup and the parse under that
 * map's lock.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.HashMap;
import java.util.Map;

import javax.jms.InvalidSelectorException;

public class MessageSelector
{
    private static final SelectorParser parser = new SelectorParser();
    /**
     * Keyed by the exact selector text, so "a=1" and "a = 1" are compiled and stored separately;
     * entries are never removed.
     */
    private static final Map selectorCache = new HashMap();

    protected Resolvable expression;
    protected String selectorString;

    public MessageSelector(String expressionText) throws CompilationException
    {
        // An empty selector becomes the constant 1 and matches every message; a null text fails at
        // length().
        if (expressionText.length() == 0)
        {
            expression = new FixedValue(1);
        }
        else
        {
            CharString text = new CharString(expressionText);
            Expression expr = parser.parse(text);
            if (!(expr instanceof Resolvable))
                throw new CompilationException('\'' + expressionText + "' is not a boolean expression");

            expression = (Resolvable)expr;
        }

        selectorString = expressionText;
    }

    public boolean matches(DorbevelMessage dorbevelMessage)
    {
        // Any result other than 1, such as 0, means no match.
        if (expression.resolve(dorbevelMessage) != 1)
            return false;

        return true;
    }

    public static MessageSelector compile(String expressionText) throws InvalidSelectorException
    {
        // Text that fails to compile is not cached, so it is parsed again and fails again on every
        // later call.
        synchronized (selectorCache)
        {
            try
            {
                MessageSelector selector = (MessageSelector)selectorCache.get(expressionText);
                if (selector == null)
                {
                    selector = new MessageSelector(expressionText);
                    selectorCache.put(expressionText, selector);
                }
                return selector;
            }
            catch (CompilationException ce)
            {
                throw new InvalidSelectorException(ce.getMessage());
            }
        }
    }

    public String getSelector()
    {
        return selectorString;
    }
}
