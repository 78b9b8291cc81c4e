/*
 * Base node of the query expression tree built by EjbQueryParser. Each node has source text, a
 * priority, and at most a left and a right child. Tree walks such as transform, optimize,
 * validate, collectInstances and the match checks recurse through childCount and getChild. splay
 * rotates higher-priority nodes upward. Subclasses supply appendTo, which renders the query text,
 * and getType, whose codes follow typeName and classType.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

import java.util.List;

public abstract class SplayNode
{
    private CharString text;
    /**
     * Read only by splay: a child with a greater value is rotated above this node.
     */
    private int priority;
    /**
     * Class objects cached lazily by classType, each loaded through loadClass on first use.
     */
    private static Class stringClass;
    private static Class booleanClass;
    private static Class integerClass;
    private static Class byteClass;
    private static Class characterClass;
    private static Class shortClass;
    private static Class floatClass;
    private static Class longClass;
    private static Class doubleClass;
    private static Class dateClass;
    private static Class bigDecimalClass;
    private static Class bigIntegerClass;
    public SplayNode left;
    public SplayNode right;

    public abstract void appendTo (EjbQueryParser parser, StringBuffer buffer,
				   boolean forTransient)
	 throws CompilationException;
    
    /**
     * Codes 1 to 5 are the values getType and classType return; any other code yields unknown.
     */
    public static String typeName (int type) {
        switch (type) {
        case 1: return "numeric";
        case 2: return "string";
        case 3: return "boolean";
        case 4: return "object";
        case 5: return "void";
        default: return "unknown";
        }
    }
    
    public abstract int getType ();

    /**
     * Counts this node and every descendant whose class is c or a subtype of it. For a node with
     * two BooleanLiteral children and c set to BooleanLiteral.class, the result is 2.
     */
    public int countInstances (Class c) {
        int  result = c.isAssignableFrom(((Object) this).getClass()) ? 1 : 0;
        for (int i = 0; i < childCount(); i++)
            result += getChild(i).countInstances(c);
        return result;
    }
    
    /**
     * Renders with a null parser, and falls back to Object's identity form when appendTo throws
     * CompilationException.
     */
    public String toString () {
        try {
            return toQueryString(null);
        } catch (CompilationException e) {
            return super.toString();
        }
    }
    
    public SplayNode (CharString text, int priority) {
        this.text = text;
        this.priority = priority;
    }
    
    /**
     * Counts only non-null children, so a node with just a right child reports one child.
     */
    public int childCount () {
        return left == null
                    ? (right == null
                            ? 0 : 1) : (right == null
                                    ? 1 : 2);
    }
    
    /**
     * Index 0 is the first non-null child. With no left child, index 0 gives right and index 1
     * gives null.
     */
    public SplayNode getChild (int index) {
        if (index == 0)
            return left == null ? right : left;
        else if (index == 1)
            return left == null ? null : right;
        else return null;
    }
    
    /**
     * Mirrors getChild: index 0 writes right when left is null, and every nonzero index writes
     * right.
     */
    public void setChild (int index, SplayNode child) {
        if (index == 0) {
            if (left == null)
                right = child;
            else left = child;
        } else right = child;
    }
    
    /**
     * Maps a class to a type code. String is 2, and boolean and Boolean are 3. Other primitives,
     * the numeric wrappers, Character, Date, BigDecimal and BigInteger are 1, and anything else is
     * 4. Classes are compared by identity, so a subclass such as java.sql.Timestamp falls into 4.
     */
    public static int classType (Class c) {
        if (c == (stringClass != null
                            ? stringClass
                            : (stringClass = loadClass("java.lang.String"))))
            return 2;
        else if (c == Boolean.TYPE
                 || c == (booleanClass != null
                                  ? booleanClass
                                  : (booleanClass
                                     = loadClass("java.lang.Boolean"))))
            return 3;
        else if (c.isPrimitive() && c != Boolean.TYPE
                 || c == (integerClass != null
                                  ? integerClass
                                  : (integerClass
                                     = loadClass("java.lang.Integer")))
                 || c == (byteClass != null ? byteClass
                                            : (byteClass
                                               = loadClass("java.lang.Byte")))
                 || c == (characterClass != null
                                  ? characterClass
                                  : (characterClass
                                     = loadClass("java.lang.Character")))
                 || c == (shortClass != null ? shortClass
                                             : (shortClass
                                                = loadClass("java.lang.Short")))
                 || c == (floatClass != null ? floatClass
                                             : (floatClass
                                                = loadClass("java.lang.Float")))
                 || c == (longClass != null ? longClass
                                            : (longClass
                                               = loadClass("java.lang.Long")))
                 || c == (doubleClass != null
                                  ? doubleClass
                                  : (doubleClass
                                     = loadClass("java.lang.Double")))
                 || c == (dateClass != null ? dateClass
                                            : (dateClass
                                               = loadClass("java.util.Date")))
                 || c == (bigDecimalClass != null
                                  ? bigDecimalClass
                                  : (bigDecimalClass
                                     = loadClass("java.math.BigDecimal")))
                 || c == (bigIntegerClass != null
                                  ? bigIntegerClass
                                  : (bigIntegerClass
                                     = loadClass("java.math.BigInteger"))))
            return 1;
        else
            return 4;
    }
    
    /**
     * Default for nodes without join logic: no match.
     */
    public boolean matches (JoinNode node1, JoinNode node2) {
        return false;
    }

    public boolean matches (JoinNode node1, JoinNode node2, boolean b) {
        return matches(node1, node2);
    }
    
    /**
     * Children are rewritten first, and a child is replaced only when its transform returns a
     * different object. This node itself is returned unchanged.
     */
    public SplayNode transform (EjbQueryParser parser) {
        for (int i = 0; i < childCount(); i++) {
            SplayNode child = getChild(i);
            SplayNode newChild = child.transform(parser);
            if (child != newChild)
                setChild(i, newChild);
        }
        return this;
    }
    
    /**
     * Same child-first rewrite as transform, but the result comes from self(), which a subclass
     * can override to return a replacement node.
     */
    public SplayNode optimize () {
        for (int i = 0; i < childCount(); i++) {
            SplayNode child = getChild(i);
            SplayNode newChild = child.optimize();
            if (newChild != child)
                setChild(i, newChild);
        }
        return self();
    }
    
    /**
     * Uses a fresh buffer per call; appendTo writes into it with forTransient false.
     */
    public String toQueryString (EjbQueryParser parser)
        throws CompilationException {
        StringBuffer buffer = new StringBuffer();
        appendTo(parser, buffer, false);
        return buffer.toString();
    }
    
    public CharString getText () {
        return text;
    }
    
    /**
     * Validates left before right, and a failing child stops the walk with its exception.
     */
    public void validate (EjbQueryParser parser)
	 throws EJBQueryParseException {
        if (left != null)
            left.validate(parser);
        if (right != null)
            right.validate(parser);
    }
    
    /**
     * True for a leaf, since no child can fail; false as soon as one child fails.
     */
    public boolean allMatch (JoinNode node1, JoinNode node2) {
        for (int i = 0; i < childCount(); i++) {
            if (!getChild(i).allMatch(node1, node2))
                return false;
        }
        return true;
    }
    
    public SplayNode self () {
        return this;
    }
    
    /**
     * Turns a missing class into an Error, so callers of classType need no checked exception.
     */
    private static Class loadClass (String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Pre-order: a matching node is added before its descendants.
     */
    public void collectInstances (Class c, List list) {
        if (c.isAssignableFrom(getClass()))
            list.add(this);
        for (int i = 0; i < childCount(); i++)
            getChild(i).collectInstances(c, list);
    }
    
    /* Rotates any child with a higher priority above this node. */
    public SplayNode splay (EjbQueryParser parser)
        throws EJBQueryParseException {
        // When the left child has the higher priority, it is rotated up. Its right subtree becomes
        // this node's left, this node becomes its right child, and the new root is splayed again.
        // Example: this at priority 1 with a left child at priority 3 whose right subtree is R
        // ends with the child at the top, this as its right child, and R as this node's left.
        if (left != null) {
            SplayNode child = left;
            do {
                if (child.priority > priority) {
                    left = child.right;
                    child.right = this;
                    return child.splay(parser);
                }
                // Otherwise the left subtree is splayed on its own. The loop stops once that
                // returns the same root; a new root is stored and rechecked against this node's
                // priority.
                child = child.splay(parser);
                if (child == left)
                    break;
                left = child;
            } while (true);
        }
        // Same steps, mirrored for the right child.
        if (right != null) {
            SplayNode child = right;
            do {
                if (child.priority > priority) {
                    right = child.left;
                    child.left = this;
                    return child.splay(parser);
                }
                child = child.splay(parser);
                if (child == right)
                    break;
                right = child;
            } while (true);
        }
        return this;
    }
    
    /**
     * False for a leaf; true as soon as any child reports a match.
     */
    public boolean anyMatch (JoinNode node1, JoinNode node2) {
        for (int i = 0; i < childCount(); i++) {
            if (getChild(i).anyMatch(node1, node2))
                return true;
        }
        return false;
    }
}
