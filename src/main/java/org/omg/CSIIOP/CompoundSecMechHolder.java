package org.omg.CSIIOP;

/**
 * Streamable wrapper that carries a CompoundSecMech through CORBA out and inout parameters.
 */
final public class CompoundSecMechHolder implements
    org.omg.CORBA.portable.Streamable
{
    // instance variable
    public CompoundSecMech value;

    // read value from stream
    public final void _read(org.omg.CORBA.portable.InputStream in)
    {
        // The helper's result replaces the reference; the previous struct is left untouched.
        value = CompoundSecMechHelper.read(in);
    }

    // write value into stream
    public final void _write(org.omg.CORBA.portable.OutputStream out)
    {
        // After the default constructor, value is null until it is assigned.
        CompoundSecMechHelper.write(out, value);
    }

    // get typecode for CompoundSecMech
    public final org.omg.CORBA.TypeCode _type()
    {
        return CompoundSecMechHelper.type();
    }

    // initialize fields
    private final void initFields()
    {
        value = null;
    }

    // default constructor
    public CompoundSecMechHolder()
    {
        initFields();
    }

    // constructor
    public CompoundSecMechHolder(CompoundSecMech __value)
    {
        initFields();
        value = __value;
    }
} // class CompoundSecMechHolder
