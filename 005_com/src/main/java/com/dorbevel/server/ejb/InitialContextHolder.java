package com.dorbevel.server.ejb;

import java.io.Serializable;

import javax.naming.InitialContext;

/**
 * Serializable holder with a shared instance and a static InitialContext field.
 */
public class InitialContextHolder implements Serializable {
    public static final InitialContextHolder instance = new InitialContextHolder();

    /**
     * Static, so it is shared by all instances and never serialized with one.
     */
    public static InitialContext initialContext;

    public static final long serialVersionUID = -1320495224658658333L;
}
