/*
 * Describes one tag attribute: its name, its type name, whether it is required, and whether it may
 * take a request-time value. It has no setters, so it is fixed once built.
 */
package javax.servlet.jsp.tagext;

public class TagAttributeInfo {
    public static final String ID  = "id";
    private String     name;
    private boolean reqTime;
    private boolean        required;
    private String type;

    /**
     * The type name is left out of this text.
     */
    public String toString(){
        return "Attribute '" + name
                + "', required: " + required
                + ", runtime: " + canBeRequestTime();
    }

    public TagAttributeInfo( String name, boolean required, String type, boolean reqTime ) {
        this.name = name;
        this.type = type;
        this.required = required;
        this.reqTime = reqTime;
    }

    public boolean canBeRequestTime(){
        return reqTime;
    }

    public boolean isRequired(){
        return required;
    }

    public String getName(){
        return name;
    }

    /**
     * Scans linearly for the entry named id and returns null when none matches. It throws on a
     * null array or on an entry whose name is null.
     */
    public static TagAttributeInfo getIdAttribute( javax.servlet.jsp.tagext.TagAttributeInfo[] attrs ){
        for ( int i = 0; i < attrs.length; i++ ) {
            if ( attrs[i].name.equals( ID ) ) {
                return attrs[i];
            }
        }
        return null;
    }

    public String getTypeName(){
        return type;
    }
}
