/*
 * Describes a secure-transport option as public fields: support and requirement values, a
 * mechanism identifier and target name as raw octets, and the target's addresses. The full
 * constructor runs initFields first and then replaces every field with its argument.
 */
package org.omg.CSIIOP;

public final class SECIOP_SEC_TRANS implements org.omg.CORBA.portable.IDLEntity
{
    public short target_supports;
    public short target_requires;
    public byte[] mech_oid;
    public byte[] target_name;
    public TransportAddress[] addresses;

    // initialize fields
    private final void initFields()
    {
        // The int literal 0 needs no cast here because it is a compile-time constant within the
        // short range.
        target_supports = 0;
        target_requires = 0;
        mech_oid = null;
        target_name = null;
        addresses = null;
    } // initFields

    // default constructor
    public SECIOP_SEC_TRANS()
    {
        initFields();
    } // SECIOP_SEC_TRANS

    // constructor
    public SECIOP_SEC_TRANS(short __target_supports, short __target_requires,
                            byte[] __mech_oid, byte[] __target_name,
                            TransportAddress[] __addresses)
    {
        initFields();
        target_supports = __target_supports;
        target_requires = __target_requires;
        mech_oid = __mech_oid;
        target_name = __target_name;
        // As with the two octet arrays, the addresses array keeps the caller's reference rather
        // than a copy.
        addresses = __addresses;
    } // SECIOP_SEC_TRANS
} // class SECIOP_SEC_TRANS
