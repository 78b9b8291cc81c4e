package com.dorbevel;

/**
 * ClassFile linked into a type tree: parent is the superclass node, and children holds one node
 * per implemented interface.
 */
public class ClassNode extends ClassFile {
    /**
     * The constant pool of this class
     */
    public ClassFileCodec constantPool;

    /**
     * The parent of this class
     */
    public ClassNode parent;

    /**
     * One child for each interface that this class implements.
     */
    public ClassNode[] children;

    public ClassNode[] siblings;

    /**
     * Fills the first null slot. If there is none, the array doubles and target goes at the old
     * length. Duplicates are not checked here; collectInto does that before calling.
     */
    public static ClassNode[] addUnique(ClassNode[] array, ClassNode target) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                array[i] = target;
                return array;
            }
        }

        int nullSlot = array.length;
        array = expandArray(array);
        array[nullSlot] = target;
        return array;
    }

    /**
     * A node without children uses its parent's result, and the root gives null. The result may
     * end in null slots.
     */
    public ClassNode[] collectDescendants() {
        if (children == null) {
            return this.parent != null ? this.parent.collectDescendants() : null;
        } else {
            ClassNode cf[] = new ClassNode[4];
            for (int i = 0; i < interfaceCount; i++) {
                cf = children[i].collectInto(cf);
            }

            return cf;
        }
    }

    public ClassNode[] collectInto(ClassNode[] array) {
        // Slots fill from the front, so scanning stops at the first null. Returning early on a
        // node already present also stops cycles.
        for (int i = 0; i < array.length && array[i] != null; i++) {
            if (array[i] == this) {
                return array;
            }
        }
        array = addUnique(array, this);

        if (interfaceCount != 0) {
            for (int i = 0; i < interfaceCount; i++) {
                array = children[i].collectInto(array);
            }

            return array;
        } else {
            return array;
        }
    }

    /**
     * Creates a new array with twice the size and copies
     * the contents of <code>array</code> into it.
     */
    public static ClassNode[] expandArray(ClassNode[] array) {
        ClassNode[] newArray = new ClassNode[array.length * 2];
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }

    /**
     * Determine whether we are a <code>ClassNode</code> of the
     * the provided class. Runs up the tree of parents (superclasses)
     * until we reach <code>cf</code> or null.
     */
    public boolean isSubtypeOf(ClassFile cf) {
        // Compares by identity and follows only parent links, so interfaces never match.
        ClassNode tmp = this;
        while(true) {
            if (tmp == cf) {
                return true;
            } else {
                tmp = tmp.parent;
                if (tmp == null) {
                    return false;
                } else {
                    continue;
                }
            }
        }
    }
}
