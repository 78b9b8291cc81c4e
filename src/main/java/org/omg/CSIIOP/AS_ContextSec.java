/*
 * Holds one authentication-layer description as public fields: the option values the target
 * supports and requires, plus two octet arrays, with no checks or copying.
 */
package org.omg.CSIIOP;

final public class AS_ContextSec implements org.omg.CORBA.portable.IDLEntity
{
    // instance variables
    public short target_supports;
    public short target_requires;
    public byte[] client_authentication_mech;
    public byte[] target_name;

    // initialize fields
    private final void initFields()
    {
        // Resets every field, so a default-built instance has zero option values and null arrays
        // until the caller assigns them.
        target_supports = (short) 0;
        target_requires = (short) 0;
        client_authentication_mech = null;
        target_name = null;
    }

    // default constructor
    public AS_ContextSec()
    {
        initFields();
    }

    // constructor
    public AS_ContextSec(short __target_supports, short __target_requires,
                         byte[] __client_authentication_mech,
                         byte[] __target_name)
    {
        initFields();
        target_supports = __target_supports;
        target_requires = __target_requires;
        // Both arrays are stored by reference, so later changes the caller makes to them show
        // through here.
        client_authentication_mech = __client_authentication_mech;
        target_name = __target_name;
    }
} // class AS_ContextSec
