/*
 * Compiles JMS message selector strings into boolean expressions and tests messages against them.
 * compile shares instances through a static cache keyed by selector text and guarded by the
 * cache's own lock. Each distinct string is therefore parsed only once by the shared grammar.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.HashMap;
import java.util.Map;

import javax.jms.InvalidSelectorException;

public class MessageSelector 
{
  private static final SelectorGrammar grammar = new SelectorGrammar ();
  private static final Map selectorCache = new HashMap ();
  protected BooleanExpression expression;
  protected String selector; 
  
  /**
   * The message itself serves as the variables passed to evaluate. Any result other than 1, such
   * as 0, rejects it.
   */
  public boolean matches (MessageImpl msg)
  {

    // 1 means the expression evaluated to true
    if (expression.evaluate (msg) == 1) return true;

    return false;
  }

  public String getSelector ()
  {
    return selector;
  }

  public static MessageSelector compile (String selector)
      throws InvalidSelectorException
  {
    synchronized (selectorCache) {
      try {
	MessageSelector sel = (MessageSelector) selectorCache.get (selector);

	if (sel == null) {
	  sel = new MessageSelector (selector);
	  selectorCache.put (selector, sel);
	}

	return sel;
	
      }
      catch (CompilationException e) {
	// Nothing is cached for a failing string, so a later call parses it again.
	throw new InvalidSelectorException (e.getMessage ());
      }
    }
  }

  public MessageSelector (String selector)
      throws CompilationException
  {
    // An empty selector is not parsed. It gets IntIdentifier(1), and 1 is the value matches
    // accepts.
    if (selector.length() == 0) {
      expression = new IntIdentifier(1);
    }
    else {
      Marker4 expr = grammar.parse (new CharString (selector));
      
      // The parse result must implement BooleanExpression; any other result rejects the selector.
      if (!(expr instanceof BooleanExpression))
        throw new CompilationException ("'" + selector + "' is not a boolean expression");
      
      this.expression = (BooleanExpression) expr;
    }
    
    this.selector = selector;
  }
}
