/*
 * Binds a name to a value, optionally tied to a join node, and orders such bindings by name. With
 * name x, value 5 and no owner, toString gives "[Path variable: x=5]".
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

public class PathVariable implements Comparable
{
    private CharString name;
    private JoinNode owner;
    private Object value;
    
    public CharString getName() {
        return this.name;
    }
    
    public Object getValue() {
        return this.value;
    }
    
    public JoinNode getOwner() {
        return this.owner;
    }
    
    /**
     * Compares names only, so variables with the same name but different values or owners rank as
     * equal; a non-PathVariable argument fails the cast.
     */
    public int compareTo(final Object o) {
        return this.name.compareContents(((PathVariable)o).name);
    }
    
    @Override
    public String toString() {
        return new StringBuffer("[Path variable: ").append(this.name).append('=').append((this.owner == null) ? "" : (this.owner.toString() + '.')).append(this.value).append(']').toString();
    }
    
    public PathVariable(final CharString name, final Object value, final JoinNode owner) {
        this.name = name;
        this.value = value;
        this.owner = owner;
    }
}
