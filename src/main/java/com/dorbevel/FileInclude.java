/*
 * Builds a tree of include regions over a JspSourceBuffer's characters, each spanning offsets from
 * start to end. adoptNested moves the regions lying inside this one out of a flat list and into
 * children, recursively. findInnermost walks down to the deepest region holding an offset.
 * countLines gives a 1-based line number within this region, skipping the text of children.
 */
package com.dorbevel;

import java.util.ArrayList;
import java.util.List;

public class FileInclude {
  public JspSourceBuffer owner;

  public String fileName;
  public int start;
  public int end;
  public List children;

  public void adoptNested(List subs) {
    for (int i = 0; i < subs.size(); i++) {
      FileInclude inc = (FileInclude) subs.get(i);

      // The end test is strict, so a region ending exactly at this.end is not adopted.
      if (inc.start >= this.start && inc.end < this.end) {
        subs.remove(i);
        // Stepping the index back keeps the element that slid into slot i from being skipped.
        i--;

        if (this.children == null) this.children = new ArrayList();
        this.children.add(inc);
        inc.adoptNested(subs);
      }
    }
  }

  public FileInclude findInnermost(int offset) {
    if (this.children == null)
      return this;

    for (int i = 0; i < this.children.size(); i++) {
      FileInclude inc = (FileInclude) this.children.get(i);

      // Containment is half-open: start is inside, end is not.
      if (inc.start <= offset && inc.end > offset) return inc.findInnermost(offset);
    }

    return this;
  }

  /**
   * With no children, the line is the count of newlines from start to offset plus one.
   */
  public int countLines(int offset) {
    if (this.children == null)
      return JspSourceBuffer.countChar(this.owner.getChars(), this.start,
                                       offset, '\n') + 1;

    int lines = 0;
    FileInclude last = null;

    for (int i = 0; i < this.children.size(); i++) {
      FileInclude inc = (FileInclude) this.children.get(i);

      // Children are taken in list order; each one starting before offset adds the newlines
      // between the previous child's end and its start. For example, region 0–100 with child 10–20
      // and offset 30 counts newlines in 0–10 and 20–30, then adds one.
      if (inc.start < offset) {
        lines += JspSourceBuffer.countChar(this.owner.getChars(),
                                           last == null ? this.start : last.end,
                                           inc.start, '\n');
        last = inc;
      }
    }

    lines += JspSourceBuffer.countChar(this.owner.getChars(),
                                       last == null ? this.start : last.end,
                                       offset, '\n') + 1;

    return lines;
  }

  public String toString() {
    return "include " + this.fileName + ", " + this.start + '-' + this.end;
  }

  public FileInclude(JspSourceBuffer owner, String fileName, int start,
                     int end) {
    this.owner = owner;
    this.fileName = fileName;
    this.start = start;
    this.end = end;
  }
}
