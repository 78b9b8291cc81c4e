/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a map that keeps the order
 * in which its entries were put, so they can be read by key or by position. */
package hr.fer.zpm.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArrayMap {

	private final List keys = new ArrayList();
	private final Map values = new HashMap();

	public void put(String key, Object value) {
		if (!values.containsKey(key)) {
			keys.add(key);
		}
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public Object get(int index) {
		return values.get(keys.get(index));
	}

	public int size() {
		return keys.size();
	}
}
