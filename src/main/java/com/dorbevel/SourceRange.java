/*
 * Value holder pairing a start–end range with a line number and its ByteString text. All four
 * fields are set once by the constructor and read through getters, though they stay protected for
 * subclasses.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

/** Represents a source code range and its corresponding line
    number.
  */

public class SourceRange {
  public int getStart() {
    return this.start;
  }

  public int getEnd() {
    return this.end;
  }

  public int getLine() {
    return this.line;
  }

  public ByteString getText() {
    return this.text;
  }

  protected int start;
  protected int end;
  protected int line;
  protected ByteString text;

  public SourceRange( int start, int end, int line, ByteString text ) {
    this.start = start;
    this.end = end;
    this.line = line;
    this.text = text;
  }
}
