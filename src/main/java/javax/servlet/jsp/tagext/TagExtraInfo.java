package javax.servlet.jsp.tagext;

public class TagExtraInfo {
    protected TagInfo tagInfo;

    public TagExtraInfo() {}

    /** Test the TagData at translation time */
    public boolean isValid(TagData data) {
        // Accepts every TagData unless a subclass overrides it.
        return true;
    }

    /** Returns the scripting variables defined by the tag; none by default. */
    public VariableInfo[] getVariableInfo(TagData data) {
        // Returns null rather than an empty array, so callers must check for null.
        return null;
    }

    public TagInfo getTagInfo() {
        return tagInfo;
    }

    /**
     * Sets the TagInfo this extra info belongs to; call getTagInfo() to retrieve it.
     */
    public void setTagInfo(TagInfo info) {
        // The TagInfo constructor calls this, linking each extra info back to the tag that owns
        // it.
        tagInfo = info;
    }
}
