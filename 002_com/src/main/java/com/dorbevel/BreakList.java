package com.dorbevel;

import com.dorbevel.compiler.java.BreakStatement;
import com.dorbevel.compiler.java.ReturnBreakStatement;

import java.io.IOException;

/**
 * Contains a list of break statements, continue statements, etc, for
 * linking jumps together.
 *
 */
public class BreakList
{
  private boolean isWide;

  private BreakStatement[] breaks;
  public int breakCount;

  private BreakStatement[] returnBreaks;
  public int returnBreakCount;

  /**
   * Same growth rule as addBreak: the array starts at 4 slots and doubles when full.
   */
  public void addReturnBreak(BreakStatement stmt) {
    if (returnBreaks == null)
      returnBreaks = new BreakStatement[4];

    if (returnBreakCount >= returnBreaks.length) {
      // We lack space at least for one more break
      // make a bigger array and copy all the old contents over.
      BreakStatement[] newBreaks = new BreakStatement[returnBreaks.length*2];
      System.arraycopy(returnBreaks, 0, newBreaks, 0, returnBreakCount);
      returnBreaks = newBreaks;
    }
    returnBreaks[returnBreakCount++] = stmt;
  }

  public void patchReturnBreaks(BytecodeEmitter emitter,
                                     int bytecodePos)
    throws IOException
  {
    for (int i = 0; i < returnBreakCount; i++) {
      int pos = returnBreaks[i].bytecodePos;
      // The offset is relative to the patched position. For example, pos 10 and target 20 give 11.
      // It must fit in a signed 16-bit value, because the cast keeps only the low 16 bits.
      int addr = bytecodePos - pos + 1;
      emitter.patchShort(pos,(short)addr);
    }
  }

  protected BreakList(boolean isWide) {
    this.isWide = isWide;
  }

  /**
   * Add another statement to the list of breaks, if the
   * break arrays do not have enough space, because more
   * than say 4 break jumps are needed within this break
   * list, the arrays are automatically resized.
   */
  public void addBreak(BreakStatement stmt) {
    if (breaks == null)
      breaks = new BreakStatement[4];

    if (breakCount >= breaks.length) {
      // We lack space at least for one more break
      // make a bigger array and copy all the old contents over.
      BreakStatement[] newBreaks = new BreakStatement[breaks.length*2];
      System.arraycopy(breaks, 0, newBreaks, 0, breakCount);
      breaks = newBreaks;
    }
    breaks[breakCount++] = stmt;
  }


  /**
   * Releases and makes the addresses and the usage of the variables for the
   * returns available again.
   */

  public void releaseReturnVars(StatementBlock container) {

    // Only return breaks with a non-negative offset free their slot.
    for (int i = 0; i < breakCount; i++) {

      BreakStatement breakStatement = breaks[i];

      if (breakStatement instanceof ReturnBreakStatement) {

        int offset =
          ((ReturnBreakStatement)breakStatement).returnVarOffset;

        if (offset >= 0)
          container.getMethod().releaseSlot((short)offset);

      }
    }
  }

  /**
   * Registers the return variables of the return breaks with the
   * specified container.
   */

  public void releaseDoubleReturnVars(StatementBlock container) {
    for (int i = 0; i < breakCount; i++) {
      BreakStatement breakStatement = breaks[i];

      if (breakStatement instanceof ReturnBreakStatement) {

        int offset =
          ((ReturnBreakStatement)breakStatement).returnVarOffset;

        // Unlike releaseReturnVars, an offset of 0 is skipped here. Only positive offsets are
        // registered, together with their isDouble flag.
        if (offset > 0)
          container.addLabel((short)offset, ((ReturnBreakStatement)
                                    breakStatement).isDouble);

      }
    }
  }

  /**
   * Patches all the necessary breaks with their correct jump addresses,
   * for the specified emitter.
   */
  public void patchBreaks(BytecodeEmitter emitter,
                          int bytecodePos)
    throws IOException {
    for (int i = 0; i < breakCount; i++) {
      int pos = breaks[i].bytecodePos;

      // A negative position means no jump was emitted for this break, so there is nothing to
      // patch.
      if (pos < 0)
        continue;

      int addr = bytecodePos - pos + 1;
      emitter.patchShort(pos,(short)addr);
    }
  }
}
