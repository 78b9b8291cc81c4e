/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): sorts items by their keys. */
package hr.fer.zpm.common;

public class Sorter {

	/** Sorts keys in ascending order and moves items with them; equal keys keep their order. */
	public static void sort(int[] keys, Object[] items) {
		for (int i = 1; i < keys.length; i++) {
			int key = keys[i];
			Object item = items[i];
			int j = i - 1;
			for (; j >= 0 && keys[j] > key; j--) {
				keys[j + 1] = keys[j];
				items[j + 1] = items[j];
			}
			keys[j + 1] = key;
			items[j + 1] = item;
		}
	}
}
