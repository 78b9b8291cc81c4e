/*
 * Combines the results of two Resolvables on the same store into one flag, keeping the stronger of
 * the values 0, 1 and 2.
 */
package com.dorbevel;

public class MergedFlagFunction implements Resolvable {

    private Resolvable r;
    private Resolvable s;

    public MergedFlagFunction(Resolvable r, Resolvable s) {
        this.r = r;
        this.s = s;
    }

    // 2 wins over 1, 1 wins over 0
    public int resolve(PropertyStore2 store) {
        int subflags1 = r.resolve(store);
        int subflags2 = s.resolve(store);
        if (subflags1 == 2 ||
                subflags2 == 2) {
            return 2;
        }
        // Any value other than 1 or 2 counts as 0, so 3 with 0 gives 0.
        if (subflags1 != 1 && subflags2 != 1) {
            return 0;
        } else {
            return 1;
        }
    }
}
