/*
 * Keeps tag attribute values by name, either copied from name/value pairs or held in a given
 * Hashtable; REQUEST_TIME_VALUE is a sentinel matched by identity and shown as a fixed placeholder
 * string.
 */
package javax.servlet.jsp.tagext;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class TagData implements Cloneable {
	public static final Object REQUEST_TIME_VALUE = new Object();
	private Map attributes;

	public Object getAttribute(String name) {
		if (this.attributes == null) {
			return null;
		}
		return this.attributes.get(name);
	}

	public String getAttributeString(String name) {
		Object value = getAttribute(name);
		if (value == null) {
			return null;
		}
		if (value == REQUEST_TIME_VALUE) {
			return "<%= REQUEST_TIME_VALUE %>";
		}
		return value.toString();
	}

	public String getId() {
		return getAttributeString("id");
	}

	public void setAttribute(String name, Object value) {
		this.attributes.put(name, value);
	}

	public Enumeration getAttributes() {
		return Collections.enumeration(this.attributes.keySet());
	}

	/**
	 * Row element 0 is the key and element 1 the value; a repeated key keeps the last value.
	 */
	public TagData(Object[][] attributePairs) {
		this.attributes = new HashMap();
		if (attributePairs != null) {
			int i = 0;
			for (;;) {
				if (i >= attributePairs.length)
					break;
				this.attributes.put(attributePairs[i][0],
						attributePairs[i][1]);

				i++;
			}
		}
	}

	/**
	 * Uses the given table itself, not a copy.
	 */
	public TagData(Hashtable attributes) {
		this.attributes = attributes;
	}
}
