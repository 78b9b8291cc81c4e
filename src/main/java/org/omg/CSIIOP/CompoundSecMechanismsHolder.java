package org.omg.CSIIOP;

/**
 * Holds a bare CompoundSecMech array, unlike CompoundSecMechListHolder, whose struct also carries
 * the stateful flag.
 */
final public class CompoundSecMechanismsHolder implements
    org.omg.CORBA.portable.Streamable
{
    // instance variable
    public CompoundSecMech[] value;

    // read value from stream
    public final void _read(org.omg.CORBA.portable.InputStream in)
    {
        // The helper's result replaces the array reference; the old array is not reused.
        value = CompoundSecMechanismsHelper.read(in);
    } // _read

    // write value into stream
    public final void _write(org.omg.CORBA.portable.OutputStream out)
    {
        CompoundSecMechanismsHelper.write(out, value);
    } // _write

    // get typecode for CompoundSecMechanisms
    public final org.omg.CORBA.TypeCode _type()
    {
        return CompoundSecMechanismsHelper.type();
    } // _type

    // initialize fields
    private final void initFields()
    {
        value = null;
    } // initFields

    // default constructor
    public CompoundSecMechanismsHolder()
    {
        initFields();
    }

    // constructor
    public CompoundSecMechanismsHolder(CompoundSecMech[] __value)
    {
        initFields();
        // The array is stored by reference and stays shared with the caller.
        value = __value;
    } // CompoundSecMechanismsHolder
} // class CompoundSecMechanismsHolder
