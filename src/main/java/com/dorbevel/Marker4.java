/*
 * Marker interface with no methods, used only as a type tag.
 */
package com.dorbevel;

public interface Marker4 {

}
