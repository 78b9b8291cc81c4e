package com.dorbevel;

import java.util.Set;

/** <br/><br/> NOT synchronized.<br/>
**/
public class ClassNameFilter implements NameFilter  
{
    protected Set classNames;

    /*** Returns true, if this class name should be present in the result.
     *
     * @param className FQCN
     ***/
    public boolean accepts(String className) {
       // Only the simple name is looked up: "a.b.Foo" becomes "Foo", and a name without a dot is
       // used whole.
       className = className.substring( className.lastIndexOf('.')+1 );
        return classNames.contains( className );
    }

    public ClassNameFilter( Set classNames ) {
        this.classNames = classNames;
    }
}
