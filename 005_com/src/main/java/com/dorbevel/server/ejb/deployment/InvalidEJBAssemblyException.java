/*
 * An InstantiationException for descriptor errors that can name a specification section;
 * getMessage appends a pointer to that section when both the message and the section are set.
 */
package com.dorbevel.server.ejb.deployment;

public class InvalidEJBAssemblyException extends InstantiationException {
    private String section;

    public InvalidEJBAssemblyException(String message, String section) {
        super(message);
        this.section = section;
    }

    public String getMessage() {
        String message = super.getMessage();
        if (message != null && this.section != null)
            message = message + ", see section " + this.section + " of the EJB specification";

        return message;
    }
}
