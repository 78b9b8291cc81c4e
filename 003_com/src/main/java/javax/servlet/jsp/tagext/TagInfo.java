/*
 * Holds the description of one tag as fields that only the constructor sets and the getters read
 * back. The constructor also points the given extra-info object back at this descriptor. isValid
 * accepts any input, and getVariableInfo reports no variables.
 */
package javax.servlet.jsp.tagext;

/**
 * Describes a tag -- all of the information in the tld associated with a tag will be contained in
 * this class.
 */
public class TagInfo {
    /**
     * The constructor stores any bodyContent string without checking it against these three
     * values.
     */
    public static final String BODY_CONTENT_JSP = "JSP";
    public static final String BODY_CONTENT_EMPTY = "empty";
    public static final String BODY_CONTENT_TAG_DEPENDENT = "tagdependent";

    private TagAttributeInfo[] attributeInfo;
    private String bodyContent;
    private String infoString;
    private String tagClassName;
    private TagExtraInfo tagExtraInfo;
    private TagLibraryInfo tagLibrary;
    private String tagName;

    /**
     * Returns true for any TagData, including null, without asking tagExtraInfo.
     */
    public boolean isValid(TagData data) {
        return true;
    }

    public TagInfo(
            String tagName, String tagClassName, String bodyContent, String infoString,
            TagLibraryInfo taglib, TagExtraInfo tagExtraInfo, TagAttributeInfo[] attributeInfo) {
        this.bodyContent = bodyContent;
        this.infoString = infoString;
        this.tagClassName = tagClassName;
        this.tagName = tagName;
        this.tagExtraInfo = tagExtraInfo;
        this.tagLibrary = taglib;
        this.attributeInfo = attributeInfo;

        // This runs after every field is assigned, so the extra info's getTagInfo() sees a
        // filled-in descriptor. A null extra info is skipped.
        if (this.tagExtraInfo != null) this.tagExtraInfo.setTagInfo(this);
    }

    public String getBodyContent() {
        return bodyContent;
    }

    public TagLibraryInfo getTagLibrary() {
        return tagLibrary;
    }

    public String getTagClassName() {
        return tagClassName;
    }

    /**
     * Hands back the stored array itself, or null if null was passed in.
     */
    public TagAttributeInfo[] getAttributes() {
        return attributeInfo;
    }

    /**
     * Returns null for any data and does not ask tagExtraInfo.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return null;
    }

    public String getInfoString() {
        return infoString;
    }

    public TagExtraInfo getTagExtraInfo() {
        return tagExtraInfo;
    }

    public String getTagName() {
        return tagName;
    }
}
