/*
 * Data holder with public fields for one custom tag's page, tag metadata and class; it has no
 * methods or checks.
 */
package com.dorbevel;

import java.util.List;

import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class JspTagData
{
    public List            attributes;
    public VariableInfo[]  variables;
    public JspElement      ownerPage;
    public TagInfo         tagInfo;
    public Class           tagClass;
    public String tagName;
}
