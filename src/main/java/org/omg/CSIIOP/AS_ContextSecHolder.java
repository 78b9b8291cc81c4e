package org.omg.CSIIOP;

/**
 * Streamable wrapper that carries an AS_ContextSec through CORBA out and inout parameters.
 */
final public class AS_ContextSecHolder implements
    org.omg.CORBA.portable.Streamable
{
    // instance variable
    public AS_ContextSec value;

    // read value from stream
    public final void _read(org.omg.CORBA.portable.InputStream in)
    {
        // The held reference is replaced by whatever the helper returns; the previous object is
        // not updated.
        value = AS_ContextSecHelper.read(in);
    } // _read

    // write value into stream
    public final void _write(org.omg.CORBA.portable.OutputStream out)
    {
        // After the default constructor, value is null until it is assigned.
        AS_ContextSecHelper.write(out, value);
    } // _write

    // get typecode for AS_ContextSec
    public final org.omg.CORBA.TypeCode _type()
    {
        return AS_ContextSecHelper.type();
    } // _type

    // initialize fields
    private final void initFields()
    {
        value = null;
    } // initFields

    // default constructor
    public AS_ContextSecHolder()
    {
        initFields();
    }

    // constructor
    public AS_ContextSecHolder(AS_ContextSec __value)
    {
        initFields();
        value = __value;
    }
} // class AS_ContextSecHolder
