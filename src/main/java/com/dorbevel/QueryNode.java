/*
 * Base for nodes of a binary query expression tree, each holding source text, a priority and left
 * and right children. Subclasses turn a node into text through appendTo, which render and toString
 * drive with a fresh buffer. balance reorders the tree by priority, lifting a child whose priority
 * is higher than its parent's. The traversals rewrite, simplify, allMatch, anyMatch,
 * countInstances and collectInstances reach children through childCount, getChild and setChild,
 * which index only the children that are present.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public abstract class QueryNode
{
    private CharString text;
    private int priority;
    /**
     * Either child may be null; the generic traversals skip null children.
     */
    public QueryNode left;
    public QueryNode right;
    
    public abstract void appendTo(EjbQlParser parser, StringBuffer buffer, boolean usePK) throws CompilationException;
    
    public CharString getText() {
        return this.text;
    }
    
    /**
     * Renders into a new buffer with the flag passed as false.
     */
    public String render(final EjbQlParser eqUtil) throws CompilationException {
        final StringBuffer buffer = new StringBuffer();
        this.appendTo(eqUtil, buffer, false);
        return buffer.toString();
    }
    
    /**
     * Visits left then right; the base version only recurses.
     */
    public void visitChildren(final EjbQlParser eqUtil) throws EJBQueryParseException {
        if (this.left != null) {
            this.left.visitChildren(eqUtil);
        }
        if (this.right != null) {
            this.right.visitChildren(eqUtil);
        }
    }
    
    // Rotates a child with higher priority above this node; otherwise rebalances the child until it is stable.
    public QueryNode balance(final EjbQlParser eqUtil) throws EJBQueryParseException {
        // Example: with this node at priority 1 and a left child at priority 3, the child's right
        // subtree becomes this node's left, this node becomes the child's right, and the child,
        // now the root, is balanced again. A child that is not lifted is balanced repeatedly until
        // it returns itself, its new root being stored each time.
        QueryNode newLeft = this.left;
        if (newLeft != null) {
            while (true) {
                if (newLeft.priority > this.priority) {
                    this.left = newLeft.right;
                    newLeft.right = this;
                    return newLeft.balance(eqUtil);
                }
                newLeft = newLeft.balance(eqUtil);
                if (newLeft == this.left) {
                    break;
                }
                this.left = newLeft;
            }
        }
        // The right side mirrors the left; a rotation on the left returns early, so this part runs
        // only once the left side has settled.
        QueryNode newRight = this.right;
        if (newRight != null) {
            while (true) {
                if (newRight.priority > this.priority) {
                    this.right = newRight.left;
                    newRight.left = this;
                    return newRight.balance(eqUtil);
                }
                newRight = newRight.balance(eqUtil);
                if (newRight == this.right) {
                    return this;
                }
                this.right = newRight;
            }
        }
        return this;
    }
    
    public abstract int getType();
    
    // Maps a Java type to one of the type codes named by typeName.
    public static int typeCode(final Class type) {
        if (type == String.class) {
            return 2;
        }
        if (type == Boolean.TYPE || type == Boolean.class) {
            return 3;
        }
        // All primitives except boolean, including char, count as numeric.
        if (type.isPrimitive() && type != Boolean.TYPE) {
            return 1;
        }
        // Wrappers, the date and timestamp classes and the big number types are numeric too; every
        // other class falls to 4, so typeCode never yields 5.
        if ((type == Integer.class) || (type == Byte.class) || (type == Character.class) || (type == Short.class) || (type == Float.class) || (type == Long.class) || (type == Double.class) || (type == Date.class) || (type == java.sql.Date.class) || (type == Timestamp.class) || (type == BigDecimal.class) || (type == BigInteger.class)) {
            return 1;
        }
        return 4;
    }
    
    public static String typeName(final int type) {
        switch (type) {
            case 1: {
                return "numeric";
            }
            case 2: {
                return "string";
            }
            case 3: {
                return "boolean";
            }
            case 4: {
                return "object";
            }
            case 5: {
                return "void";
            }
            default: {
                return "unknown";
            }
        }
    }
    
    public int childCount() {
        return ((this.left != null) ? 1 : 0) + ((this.right != null) ? 1 : 0);
    }
    
    /**
     * Indices count only present children: with left null and right R, childCount is 1 and
     * getChild(0) returns R.
     */
    public QueryNode getChild(final int i) {
        switch (i) {
            case 0: {
                return (this.left != null) ? this.left : this.right;
            }
            case 1: {
                return (this.left != null) ? this.right : null;
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Mirrors getChild's indexing: index 0 writes right when left is null, so this cannot fill an
     * empty left slot.
     */
    public void setChild(final int i, final QueryNode child) {
        if (i == 0) {
            if (this.left != null) {
                this.left = child;
            }
            else {
                this.right = child;
            }
        }
        else {
            this.right = child;
        }
    }
    
    /**
     * True for a node with no children; stops at the first child that fails.
     */
    public boolean allMatch(final JoinNode tables, final JoinNode trace) {
        for (int i = 0; i < this.childCount(); ++i) {
            if (!this.getChild(i).allMatch(tables, trace)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * False for a node with no children; stops at the first child that matches.
     */
    public boolean anyMatch(final JoinNode tables, final JoinNode trace) {
        for (int i = 0; i < this.childCount(); ++i) {
            if (this.getChild(i).anyMatch(tables, trace)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean matches(final JoinNode tables, final JoinNode trace) {
        return false;
    }
    
    /**
     * The base ignores fromOuterJoin and falls back to the two-argument form.
     */
    public boolean matches(final JoinNode tables, final JoinNode trace, final boolean fromOuterJoin) {
        return this.matches(tables, trace);
    }
    
    @Override
    public String toString() {
        // Renders with no parser; a CompilationException falls back to Object's identity string.
        try {
            return this.render(null);
        }
        catch (CompilationException e) {
            return super.toString();
        }
    }
    
    /**
     * Each child is rewritten first and replaced only if a different node comes back; the base
     * keeps this node.
     */
    public QueryNode rewrite(final EjbQlParser parser) {
        for (int i = 0; i < this.childCount(); ++i) {
            final QueryNode qn = this.getChild(i);
            final QueryNode result = qn.rewrite(parser);
            if (qn != result) {
                this.setChild(i, result);
            }
        }
        return this;
    }
    
    /**
     * Counts this node and all descendants whose class is c or a subclass of it.
     */
    public int countInstances(final Class c) {
        int result = 0;
        if (c.isAssignableFrom(this.getClass())) {
            ++result;
        }
        for (int i = 0; i < this.childCount(); ++i) {
            result += this.getChild(i).countInstances(c);
        }
        return result;
    }
    
    /**
     * Adds in pre-order: a node before its children, left before right.
     */
    public void collectInstances(final Class c, final List collection) {
        if (c.isAssignableFrom(this.getClass())) {
            collection.add(this);
        }
        for (int i = 0; i < this.childCount(); ++i) {
            this.getChild(i).collectInstances(c, collection);
        }
    }
    
    public QueryNode unwrap() {
        return this;
    }
    
    /**
     * Children are simplified before this node is unwrapped, so replacements propagate from the
     * leaves upward.
     */
    public QueryNode simplify() {
        for (int i = 0; i < this.childCount(); ++i) {
            final QueryNode qn = this.getChild(i);
            final QueryNode result = qn.simplify();
            if (result != qn) {
                this.setChild(i, result);
            }
        }
        return this.unwrap();
    }
    
    public QueryNode(final CharString text, final int priority) {
        this.text = text;
        this.priority = priority;
    }
}
