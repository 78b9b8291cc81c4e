package org.omg.CSIIOP;

/**
 * Streamable wrapper that carries a CompoundSecMechList through CORBA out and inout parameters.
 */
final public class CompoundSecMechListHolder
    implements org.omg.CORBA.portable.Streamable
{
    // instance variable
    public CompoundSecMechList value;

    // read value from stream
    public final void _read(org.omg.CORBA.portable.InputStream in)
    {
        // The helper's result replaces the reference rather than filling the old list.
        value = CompoundSecMechListHelper.read(in);
    }

    // write value into stream
    public final void _write(org.omg.CORBA.portable.OutputStream out)
    {
        // After the default constructor, value is null until it is assigned.
        CompoundSecMechListHelper.write(out, value);
    }

    // get typecode for CompoundSecMechList
    public final org.omg.CORBA.TypeCode _type()
    {
        return CompoundSecMechListHelper.type();
    }

    // initialize fields
    private final void initFields()
    {
        value = null;
    }

    // default constructor
    public CompoundSecMechListHolder()
    {
        initFields();
    }

    // constructor
    public CompoundSecMechListHolder(CompoundSecMechList __value)
    {
        initFields();
        value = __value;
    }
} // class CompoundSecMechListHolder
