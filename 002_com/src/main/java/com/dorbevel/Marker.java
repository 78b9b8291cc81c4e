/*
 * Empty interface with no methods; implementing it adds only a type.
 */
package com.dorbevel;

public interface Marker {}
