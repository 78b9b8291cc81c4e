/*
 * Pairs a timestamp with an index as a value key: equal only when both fields match, hashed as
 * their sum truncated to int.
 */
package com.dorbevel;

public class VersionKey {
	public long timestamp;
	public int index;

	public String toString() {
		return timestamp + ":" + index;
	}


	public VersionKey(long timestamp, int index) {
		this.timestamp = timestamp;
		this.index = index;
	}

	public int hashCode() {
		return (int) (timestamp+index);
	}

	public boolean equals(Object o) {
		try {
			// A null or a non-VersionKey argument fails here or at field access, and the catch
			// returns false.
			VersionKey other = (VersionKey) o;

			return ((other.timestamp == this.timestamp) &&
					(other.index == this.index));
		}
		catch (Exception ex) {
			return false;
		}
	}
}
