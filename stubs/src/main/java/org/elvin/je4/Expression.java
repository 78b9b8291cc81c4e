/*
 * Stand-in for the Elvin router's subscription language, written for this project from the
 * expressions its code writes: attribute names, "double" or 'single' quoted strings, numbers,
 * parentheses, the comparisons == = != <> < > <= >=, and && || ! (also AND, OR, NOT). Numbers
 * compare with numbers and strings with strings; a missing attribute or a mix of types is false.
 */
package org.elvin.je4;

import java.util.Arrays;
import java.util.Map;

class Expression {

	private interface Node {
		Object eval(Map attributes);
	}

	private final String text;
	private int pos;
	private final Node root;

	Expression(String text) {
		this.text = text;
		root = or();
		if (token() != null)
			throw error();
	}

	boolean matches(Map attributes) {
		return Boolean.TRUE.equals(root.eval(attributes));
	}

	private Node or() {
		Node left = and();
		while (accept("||") || accept("OR")) {
			Node a = left, b = and();
			left = n -> Boolean.TRUE.equals(a.eval(n)) || Boolean.TRUE.equals(b.eval(n));
		}
		return left;
	}

	private Node and() {
		Node left = not();
		while (accept("&&") || accept("AND")) {
			Node a = left, b = not();
			left = n -> Boolean.TRUE.equals(a.eval(n)) && Boolean.TRUE.equals(b.eval(n));
		}
		return left;
	}

	private Node not() {
		if (accept("!") || accept("NOT")) {
			Node a = not();
			return n -> !Boolean.TRUE.equals(a.eval(n));
		}
		Node left = primary();
		for (String op : new String[] { "==", "!=", "<>", "<=", ">=", "<", ">", "=" })
			if (accept(op)) {
				Node right = primary();
				return n -> compare(op, left.eval(n), right.eval(n));
			}
		return left;
	}

	private static Boolean compare(String op, Object a, Object b) {
		int c;
		if (a instanceof Number && b instanceof Number)
			c = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		else if (a instanceof String && b instanceof String)
			c = ((String) a).compareTo((String) b);
		else
			return Boolean.FALSE;
		switch (op) {
		case "<": return c < 0;
		case ">": return c > 0;
		case "<=": return c <= 0;
		case ">=": return c >= 0;
		case "!=": case "<>": return c != 0;
		default: return c == 0;
		}
	}

	private Node primary() {
		String t = token();
		if (t == null)
			throw error();
		if (accept("(")) {
			Node inner = or();
			if (!accept(")"))
				throw error();
			return inner;
		}
		pos += t.length();
		char c = t.charAt(0);
		if (c == '"' || c == '\'') {
			String s = t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
			return n -> s;
		}
		if (Character.isDigit(c)) {
			Number v = t.indexOf('.') < 0 ? (Number) Long.valueOf(t) : (Number) Double.valueOf(t);
			return n -> v;
		}
		// Only a bare name reads an attribute here. A function call such as Elvin's require(name)
		// leaves "(" unread, so the constructor refuses it, and Consumer turns that into an
		// IOException; Elvin itself offers such functions.
		if (Character.isLetter(c) || c == '_')
			return n -> n.get(t);
		throw error();
	}

	private boolean accept(String expected) {
		String t = token();
		if (t == null || !t.equalsIgnoreCase(expected))
			return false;
		pos += t.length();
		return true;
	}

	/** The next token, without taking it; white space before it is skipped. */
	private String token() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
		if (pos == text.length())
			return null;
		int end = pos;
		char c = text.charAt(pos);
		if (c == '"' || c == '\'') {
			end++;
			while (end < text.length() && text.charAt(end) != c)
				end += text.charAt(end) == '\\' ? 2 : 1;
			if (end >= text.length())
				throw error();
			end++;
		} else if (Character.isLetterOrDigit(c) || c == '_') {
			while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end))
					|| text.charAt(end) == '_' || text.charAt(end) == '.'))
				end++;
		} else {
			String two = text.substring(pos, Math.min(pos + 2, text.length()));
			end += Arrays.asList("&&", "||", "==", "!=", "<>", "<=", ">=").contains(two) ? 2 : 1;
		}
		return text.substring(pos, end);
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad subscription at " + pos + ": " + text);
	}
}
