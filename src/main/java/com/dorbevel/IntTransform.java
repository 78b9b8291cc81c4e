/*
 * Maps one int value to another; implementations define the mapping.
 */
package com.dorbevel;

public interface IntTransform {
    int transform(int value);
}
