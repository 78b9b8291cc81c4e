package com.dorbevel;

public class NegatedClassFilter implements NameFilter {
   private NameFilter delegate;

    /*** Returns true, if this class name should be present in the result.
     *
     * @param className FQCN
     ***/
    public boolean accepts(String className) {
        // Accepts exactly the names the wrapped filter rejects; the wrapped filter must not be
        // null.
        return !delegate.accepts( className );
    }

    public NegatedClassFilter( NameFilter f ) {
        delegate = f;
    }
}
