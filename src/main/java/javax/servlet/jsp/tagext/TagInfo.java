/*
 * Describes one custom tag: its name, handler class name, body content kind, info text, owning
 * library, extra-info object and attribute descriptions, plus display and icon data.
 * TagLibraryInfo.parseTag builds it with the seven-argument constructor, which links the
 * extra-info object back to this TagInfo; the eleven-argument constructor does not. isValid and
 * getVariableInfo give fixed answers here.
 */
package javax.servlet.jsp.tagext;

public class TagInfo {
    /**
     * These are values a bodyContent string can be compared against. The constructors store
     * whatever string they are given without checking it.
     */
    public static final String BODY_CONTENT_JSP  = "JSP";
    public static final String BODY_CONTENT_EMPTY = "empty";
    public static final String BODY_CONTENT_TAG_DEPENDENT = "tagdependent";

    /**
     * Null when the tag declares no attributes, which is how parseTag passes it.
     */
    private TagAttributeInfo[]   attributeInfo;
    private String     bodyContent;
    private String     infoString;
    private String     tagClassName;
    private TagExtraInfo     tagExtraInfo;
    private TagLibraryInfo   tagLibrary;
    private String     tagName;
    private String     displayName;
    private String     smallIcon;
    private String     largeIcon;
    /**
     * Set only by the eleven-argument constructor, and null otherwise.
     */
    private TagVariableInfo[]      variableInfo;

    public boolean isValid( TagData td ){
        return true;
    }

    /**
     * Stores every field but does not call setTagInfo on tagExtraInfo, unlike the shorter
     * constructor.
     */
    public TagInfo( String tagName,
                    String tagClassName,
                    String bodyContent,
                    String infoString,
                    TagLibraryInfo taglib,
                    TagExtraInfo tagExtraInfo,
                    TagAttributeInfo[] attributeInfo,
                    String displayName,
                    String smallIcon,
                    String largeIcon,
                    TagVariableInfo[] variableInfo ) {
        this.tagName = tagName;
        this.tagClassName = tagClassName;
        this.bodyContent = bodyContent;
        this.infoString = infoString;
        this.tagLibrary = taglib;
        this.tagExtraInfo = tagExtraInfo;
        this.attributeInfo = attributeInfo;
        this.displayName = displayName;
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
        this.variableInfo = variableInfo;
    }

    public TagInfo( String tagName,
                    String tagClassName,
                    String bodyContent,
                    String infoString,
                    TagLibraryInfo taglib,
                    TagExtraInfo tagExtraInfo,
                    TagAttributeInfo[] attributeInfo ) {
        this.bodyContent = bodyContent;
        this.infoString = infoString;
        this.tagClassName = tagClassName;
        this.tagName = tagName;
        this.tagExtraInfo = tagExtraInfo;
        this.tagLibrary = taglib;
        this.attributeInfo = attributeInfo;
        // The back link is made after all fields are set, so the extra-info object receives a
        // fully filled TagInfo.
        if ( this.tagExtraInfo != null ) {
            this.tagExtraInfo.setTagInfo( this );
        }

    }

    public String getBodyContent(){
        return bodyContent;
    }

    public TagLibraryInfo      getTagLibrary(){
        return tagLibrary;
    }

    public void setTagLibrary( TagLibraryInfo tagLibrary ){
        this.tagLibrary = tagLibrary;
    }

    public String getTagClassName(){
        return tagClassName;
    }

    public TagAttributeInfo[]      getAttributes(){
        return attributeInfo;
    }

    public TagVariableInfo[]      getTagVariableInfos(){
        return variableInfo;
    }

    /**
     * Returns null here, whatever data is given.
     */
    public VariableInfo[]       getVariableInfo( TagData data ){
        return null;
    }

    public String getDisplayName(){
        return displayName;
    }

    public String getSmallIcon(){
        return smallIcon;
    }

    public String getLargeIcon(){
        return largeIcon;
    }

    public String getInfoString(){
        return infoString;
    }

    public TagExtraInfo        getTagExtraInfo(){
        return tagExtraInfo;
    }

    /**
     * Replacing the extra-info object here does not link it back to this TagInfo.
     */
    public void setTagExtraInfo( TagExtraInfo tagExtraInfo ){
        this.tagExtraInfo = tagExtraInfo;
    }

    public String getTagName(){
        return tagName;
    }
}
