/*
 * NoSuchObjectException subtype that carries only a message, so any handler catching
 * NoSuchObjectException also catches it.
 */
package com.dorbevel.server.ejb;

import java.rmi.NoSuchObjectException;

public class  SessionMigratedException extends NoSuchObjectException {
    private static final long serialVersionUID = 454543543L;

    public SessionMigratedException(String message) {
        super(message);
    }
}
