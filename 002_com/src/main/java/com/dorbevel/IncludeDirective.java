/*
 * Models include directives as offset ranges in a page source and nests a flat list of them into a
 * tree by containment. nestChildren must run first. innermostAt and getLineNumber then walk the
 * tree to find the include that covers a position, and the line a position falls on within this
 * include's own text.
 */
package com.dorbevel;

import java.util.ArrayList;
import java.util.List;

public class IncludeDirective
{
  public JspPageCompiler source;
  public String fileName;
  public int startOffset;
  public int endOffset;

  public List nestedIncludes;

  /**
   * Counts newlines from startOffset to offset, but skips the text of each nested include that
   * starts before offset. Example: a range from 0 with one nested include at 10-50 and offset 60
   * counts the newlines in 0-10 and in 50-60, then adds one.
   */
  public int getLineNumber(int offset)
  {
    if(nestedIncludes == null)
      return JspPageCompiler.countChar(source.getSourceChars(), startOffset, offset, '\n')+1;

    int n = 0;
    IncludeDirective lastId = null;

    for(int i = 0; i < nestedIncludes.size(); i++)
    {
      IncludeDirective id = (IncludeDirective) nestedIncludes.get(i);
      if(id.startOffset < offset)
      {
        n += JspPageCompiler.countChar(source.getSourceChars(), (lastId == null ? startOffset : lastId.endOffset), id.startOffset, '\n');
        lastId = id;
      }
    }

    n += JspPageCompiler.countChar(source.getSourceChars(), (lastId == null ? startOffset : lastId.endOffset), offset, '\n');

    return n + 1;
  }

  public String toString(){return "include "+fileName+", "+startOffset+"-"+endOffset;}

  public IncludeDirective(JspPageCompiler source, String fileName,
                      int startOffset, int endOffset)
  {
    this.source = source;
    this.fileName = fileName;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  public com.dorbevel.IncludeDirective innermostAt(int position)
  {
    if(nestedIncludes == null)
      return this;

    for(int i = 0; i < nestedIncludes.size(); i++)
    {
      IncludeDirective id = (IncludeDirective) nestedIncludes.get(i);
      if(id.startOffset <= position && id.endOffset > position)
        return id.innermostAt(position);
    }

    return this;
  }

  public void nestChildren(List includes)
  {
    for(int i = 0; i < includes.size(); i++)
    {
      IncludeDirective id = (IncludeDirective) includes.get(i);
      if(id.startOffset >= startOffset && id.endOffset < endOffset)
      {
        // Removing an element shifts the list left, so i steps back to test the element that moved
        // into this slot.
        includes.remove(i--);
        if(nestedIncludes == null)
          nestedIncludes = new ArrayList();
        nestedIncludes.add(id);
        id.nestChildren(includes);
      }
    }
  }
}
