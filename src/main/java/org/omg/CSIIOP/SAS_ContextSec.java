/*
 * Describes attribute-layer support: option values, privilege authority configurations,
 * octet-encoded naming mechanisms and an int of identity types. All fields are public and are
 * filled either by the full constructor or by direct assignment after the default one.
 */
package org.omg.CSIIOP;

final public class SAS_ContextSec implements org.omg.CORBA.portable.IDLEntity
{
    public short target_supports;
    public short target_requires;
    public ServiceConfiguration[] privilege_authorities;
    /**
     * Each inner array is one naming mechanism's encoding, so the outer array is a list of
     * variable-length byte strings.
     */
    public byte[][] supported_naming_mechanisms;
    public int supported_identity_types;

    // initialize fields
    private final void initFields()
    {
        // A default instance has zero in all three numeric fields and null in both arrays.
        target_supports = (short) 0;
        target_requires = (short) 0;
        privilege_authorities = null;
        supported_naming_mechanisms = null;
        supported_identity_types = 0;
    } // initFields

    // default constructor
    public SAS_ContextSec()
    {
        initFields();
    }

    // constructor
    public SAS_ContextSec(short __target_supports, short __target_requires,
                          ServiceConfiguration[] __privilege_authorities,
                          byte[][] __supported_naming_mechanisms,
                          int __supported_identity_types)
    {
        initFields();
        target_supports = __target_supports;
        target_requires = __target_requires;
        privilege_authorities = __privilege_authorities;
        // Arrays are assigned by reference, not copied, so the caller and this object share them.
        supported_naming_mechanisms = __supported_naming_mechanisms;
        supported_identity_types = __supported_identity_types;
    } // SAS_ContextSec
} // class SAS_ContextSec
