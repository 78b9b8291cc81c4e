/*
 * Holds the methods that could match a call and narrows them down to the most specific one. add
 * appends to an array that doubles when full, and removeAt closes the gap left by a removal.
 * selectMostSpecific compares pairs of candidates, drops duplicates and less specific entries, and
 * repeats full passes until one pass removes nothing. If more than one candidate then remains, the
 * call is reported as ambiguous.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.java.JavaCompilationException;
import com.dorbevel.util.ByteString;

public class MethodCandidates {

    public CompileExpression[] candidates;
    public int count;
    public CompileExpression lastMatch;

    public MethodCandidates() {
        candidates = new CompileExpression[4];
    }

    public void add(CompileExpression entry) {
        if (count >= candidates.length) {
            CompileExpression[] newCandidates = new CompileExpression[candidates.length * 2];
            System.arraycopy(candidates, 0, newCandidates, 0, count);
            candidates = newCandidates;
        }
        candidates[count++] = entry;
    }

    public void removeAt(int i) {
        System.arraycopy(candidates, i + 1, candidates, i, count - (i + 1));
        count--;
    }
    
    public CompileExpression selectMostSpecific(ByteString context) throws CompilationException {
        // Each pass compares every later candidate i with each earlier j. The loop ends when a
        // pass removes nothing or only one candidate is left.
        while (count >= 2) {
            int oldCount = count;
            for (int i = count - 1; i >= 0; i--) {
                for (int j = i - 1; j >= 0; j--) {
                    CompileExpression expr1 = candidates[i];
                    CompileExpression expr2 = candidates[j];
                    CompileType[] paramTypes1 = expr1.getParameterTypes();
                    CompileType[] paramTypes2 = expr2.getParameterTypes();
                    int k;
                    // Parameter types are compared by identity. paramTypes2 is indexed up to the
                    // length of paramTypes1, so candidates are expected to have the same parameter
                    // count.
                    for (k = 0; k < paramTypes1.length; k++) {
                        if (paramTypes1[k] != paramTypes2[k]) {
                            break;
                        }
                    }
                    // When every parameter type is the same object, the later candidate is a
                    // duplicate, so it is dropped and i moves on.
                    if (k == paramTypes1.length) {
                        removeAt(i);
                        break;
                    }

                    boolean smaller = true;
                    boolean bigger = true;
                    // smaller and bigger record isAssignable in both directions across all
                    // parameters. A candidate is removed only when the relation holds one way and
                    // not the other, so mixed or fully equal results keep both.
                    for (k = 0; k < paramTypes1.length; k++) {
                        if (!JavaResolver.isAssignable(
                                paramTypes1[k],
                                paramTypes2[k])) {
                            bigger = false;
                        } else if (!JavaResolver.isAssignable(
                                paramTypes2[k],
                                paramTypes1[k])) {
                            smaller = false;
                        }
                    }
                    if (smaller && !bigger) {
                        removeAt(i);
                    } else if (bigger && !smaller) {
                        removeAt(j);
                    }
                    // After i itself was removed as the last entry, nothing is left at i to
                    // compare.
                    if (i >= count) {
                        break;
                    }
                }
            }
            if (oldCount == count) {
                break;
            }
        }
        if (count > 1) {
            throw new JavaCompilationException(
                    "Ambigous method call, matches both "
                    + JavaResolver.describeMethod(candidates[0])
                    + " and " + JavaResolver.describeMethod(candidates[1]), context);
        }
        return candidates[0];
    }
}
