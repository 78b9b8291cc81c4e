/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): a thread-safe counter of
 * active clients. */
package hr.fer.zpm.app.standalone.util;

public class ClientCounter {

	private int count;

	public synchronized void inc() {
		count++;
	}

	public synchronized void dec() {
		count--;
	}

	public synchronized int getCount() {
		return count;
	}
}
