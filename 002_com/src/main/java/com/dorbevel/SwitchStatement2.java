package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.CaseStatement;
import com.dorbevel.compiler.java.JavaCompilationException;

/**
 * Collects the cases of a switch statement, checks them for duplicates
 * and tracks the smallest and largest case value.
 *
 */
public class SwitchStatement2 extends StatementBlock {
  public CaseStatement[] cases;
  public int caseCount;

  public int minCase;
  public int maxCase;

  public CaseStatement defaultCase;

  /**
   * The duplicate check compares every pair, so it costs quadratic time. The error points at the
   * earlier case. Default cases never enter the cases array.
   */
  public void validateCases() throws CompilationException {
    for (int i = 0; i < caseCount; i++) {
      CaseStatement as = cases[i];

      for (int j = i+1; j < caseCount; j++) {
        if (!cases[j].isDefault() && (cases[j].getValue()
          == as.getValue())) {
          throw new JavaCompilationException(
            "value "+ cases [j].getValue() +" already exists inside this switch "+
            "statement ("+ cases[j] +")",
            as.getPosition());
        }
      }
    }

    // minCase and maxCase are only widened from whatever values they already hold, so their
    // starting values bound the result.
    for (int i = 0; i < caseCount; i++) {
      CaseStatement as = cases[i];

      if (!as.isDefault()) {
        int value = as.getValue();

        if (value < minCase)
          minCase = value;

        if (value > maxCase)
          maxCase = value;
      }
    }
  }


  /**
   * Adds a case to this switch statement. A default case is kept apart,
   * and a second default case results in an exception. Other cases are
   * appended to the case array, which grows as needed.<P>
   */
  public void addCase(CaseStatement as) throws CompilationException {
    if (as.isDefault()) {
       // For each switch we can only have one default label
       if (defaultCase != null) {
         throw new JavaCompilationException("default statement already existed inside this switch statement (there can only be one).", as.getPosition());
       }

       defaultCase = as;
    } else {
      // Capacity doubles from the initial 4 slots; copying caseCount entries preserves the order
      // of cases.
      if (caseCount >= cases.length) {
        CaseStatement[] as2 = new CaseStatement[cases.length*2];

        System.arraycopy(cases, 0, as2, 0, caseCount);
        cases = as2;
      }

      cases[caseCount++] = as;
    }
  }

  public SwitchStatement2(Scope parent,
                          byte[] source,
                          int sourceOffset, int sourceLength) {
    // addCase indexes cases directly, so the array must exist before any case is added.
    this.cases = new CaseStatement[4];
    reset(parent, source, sourceOffset, sourceLength);
  }
}
