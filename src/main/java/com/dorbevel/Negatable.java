package com.dorbevel;

/**
 * Implemented by node types that can be negated.
 */
public interface Negatable {
    /**
     * The implementations shown flip a flag, so two calls restore the original condition.
     */
    public void negate();
}
