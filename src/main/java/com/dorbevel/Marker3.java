/*
 * Interface that declares no methods, so any class may implement it.
 */
package com.dorbevel;

public interface Marker3 {
}
