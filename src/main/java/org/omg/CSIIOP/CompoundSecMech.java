/*
 * Bundles one security mechanism: the option value the target requires plus transport,
 * authentication and attribute-layer parts, all held by reference. CompoundSecMechHolder moves it
 * on and off CORBA streams through CompoundSecMechHelper.
 */
package org.omg.CSIIOP;

final public class CompoundSecMech
    implements org.omg.CORBA.portable.IDLEntity
{
    // instance variables
    public short target_requires;
    public org.omg.IOP.TaggedComponent transport_mech;
    public AS_ContextSec as_context_mech;
    public SAS_ContextSec sas_context_mech;

    // initialize fields
    private final void initFields()
    {
        // Until the caller sets them, all three layer references stay null and the required option
        // value is zero.
        target_requires = (short) 0;
        transport_mech = null;
        as_context_mech = null;
        sas_context_mech = null;
    } // initFields

    // default constructor
    public CompoundSecMech()
    {
        initFields();
    }

    // constructor
    public CompoundSecMech(short __target_requires,
                           org.omg.IOP.TaggedComponent __transport_mech,
                           AS_ContextSec __as_context_mech,
                           SAS_ContextSec __sas_context_mech)
    {
        initFields();
        target_requires = __target_requires;
        // The transport part is an IOP TaggedComponent, a tag plus opaque octets, so its contents
        // are not decoded here.
        transport_mech = __transport_mech;
        as_context_mech = __as_context_mech;
        sas_context_mech = __sas_context_mech;
    }
} // class CompoundSecMech
