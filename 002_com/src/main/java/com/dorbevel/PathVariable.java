/*
 * Holds a named value with an optional parent join node, and instances order by name alone.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

public class PathVariable implements Comparable
{
    private CharString name;
    private JoinNode parent;
    private Object value;
    
    public Object getValue () {
        return value;
    }
    
    /**
     * With a parent printing as p, name a and value 5 this gives "[Path variable: a=p.5]". Without
     * a parent the "p." prefix is dropped.
     */
    public String toString () {
        return ("[Path variable: " + name + "=" + (parent == null ? ""
                           : new StringBuffer().append(parent.toString())
                                 .append(".").toString())
                + value + "]");
    }
    
    public PathVariable (CharString name, Object value, JoinNode parent) {
        this.name = name;
        this.value = value;
        this.parent = parent;
    }
    
    public JoinNode getParent () {
        return parent;
    }
    
    /**
     * Two variables with the same name compare as 0 whatever their values, so a sorted set keeps
     * only one of them. A non-PathVariable argument throws ClassCastException.
     */
    public int compareTo (Object object) {
        return name.compareTo(((PathVariable) object).name);
    }
    
    public CharString getName () {
        return name;
    }
}
