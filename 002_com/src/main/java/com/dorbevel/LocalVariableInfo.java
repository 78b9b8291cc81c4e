/*
 * Records a local variable's block, compile type and slot index; callers fill in startPc and endPc
 * later.
 */
package com.dorbevel;

public class LocalVariableInfo {
  public StatementBlock method;
  public CompileType type;
  public int index;
  public short startPc;
  public short endPc;

  public LocalVariableInfo(StatementBlock method,
                           CompileType type,
                           int index) {
    this.method = method;
    this.type = type;
    this.index = index;
  }
}
