package com.dorbevel;

import java.util.List;

import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Per-tag code generation values passed between CustomTagNode.compile and the page compiler.
 */
public class TagCodegenState
{
  // The class of the tag handler
  public Class tagClass;

  public TagInfo tagInfo;

  // The generated variable name of the tag handler
  public String varName;

  // The scripting variables of the tag.
  public VariableInfo[] scriptVariables;

  // Expressions for the tag's arguments, passed on with the tag mapping.
  public List tagArgs;
}
