package com.dorbevel.server.ejb;

import java.io.Serializable;

/**
 * Serializable holder with a shared instance.
 */
public class LocalContextHolder implements Serializable {
    /**
     * The class declares no fields, so serializing this instance carries no state.
     */
    public static final LocalContextHolder instance = new LocalContextHolder();
}
