package com.dorbevel.server.ejb.deployment;

/**
 *  gets thrown when a jar does not conform to the specification
 *
 */
public class InvalidEJBAssemblyException
extends InstantiationException {
    /**
     * May be null, in which case getMessage adds nothing.
     */
    private String section;

/**
 *  Queries the error messaeg (which now may include information about the specification category were this exception
 * was thrown
 *
 * @return    The message value
 */
    public String getMessage() {
        // Example: the message "Unknown ejb-relationship-role subtag: foo" with section "22.5"
        // reads "Unknown ejb-relationship-role subtag: foo, see section 22.5 of the EJB
        // specification". A null message stays null.
        String s=super.getMessage();
        if (s != null && section != null)
            s+=", see section "+section+" of the EJB specification";
        return s;
    }

/**
 *  gets the section of the EJB specification related to this exception
 *
 * @return    the section String
 */
    public String getSection() {
        return section;
    }

/**
 *  Constructor for the InvalidEJBAssembly object
 *
 * @param  message  the error message
 * @param  section  the related section of the EJB specification
 */
    public InvalidEJBAssemblyException(String   message, String section) {
        super(message);
        this.section=section;
    }

}
