/*
 * Carries the mechanisms offered together with a stateful flag; CompoundSecMechListHolder streams
 * it through CompoundSecMechListHelper.
 */
package org.omg.CSIIOP;

final public class CompoundSecMechList
    implements org.omg.CORBA.portable.IDLEntity
{
    // instance variables
    public boolean stateful;
    public CompoundSecMech[] mechanism_list;

    // initialize fields
    private final void initFields()
    {
        stateful = false;
        mechanism_list = null;
    }

    // default constructor
    public CompoundSecMechList()
    {
        initFields();
    }

    // constructor
    public CompoundSecMechList(boolean __stateful, CompoundSecMech[] __mechanism_list)
    {
        initFields();
        stateful = __stateful;
        // The array is kept exactly as passed, so null, empty or reordered lists are stored
        // unchanged.
        mechanism_list = __mechanism_list;
    }
} // class CompoundSecMechList
