/*
 * A base validator that holds its init parameters and its tag library. Here validate returns null
 * and release does nothing.
 */
package javax.servlet.jsp.tagext;

import java.util.Map;

public abstract class TagLibraryValidator {
    private TagLibraryInfo   info;
    private Map             parameters;

    public void release(){
    }

    /**
     * The base result is null rather than an empty array, so callers have to check for null.
     */
    public ValidationMessage[] validate( String prefix, String uri, PageData data ){
        return null;
    }

    public void setInitParameters( Map parameters ){
        this.parameters = parameters;
    }

    public Map getInitParameters(){
        return parameters;
    }

    public void setTagLibraryInfo( TagLibraryInfo info ){
        this.info = info;
    }

    public TagLibraryInfo getTagLibraryInfo(){
        return info;
    }

}
