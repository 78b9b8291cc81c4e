package com.dorbevel;

/**
 * General purpose matcher Interface.
 * 
 * 
 */
public interface Matcher {
	/**
	 * Checks whether <code>obj</code> matches this Matcher
	 * 
	 * @param obj the object to check
	 * @return <code>true</code> if <code>obj</code> matches
	 */
	public boolean matches(Object obj);
}
