/*
 * Combines two Resolvable instances, evaluating both on the same PropertyStore2 on every call,
 * even when the first result already decides the outcome.
 */
package com.dorbevel;

public class MergedFilter
    implements Resolvable
{
    private Resolvable first;
    private Resolvable second;

    public MergedFilter(Resolvable first, Resolvable second)
    {
        this.first  = first;
        this.second = second;
    }

    public int resolve(PropertyStore2 fileName)
    {
        int value1 = first.resolve(fileName);
        int value2 = second.resolve(fileName);

        // A result of 2 from either side wins; otherwise 1 only if both are 1
        if (value1 == 2 || value2 == 2)
        {
            return 2;
        }

        if (value1 == 1 && value2 == 1)
        {
            return 1;
        }

        // Covers mixed results and two zeros: 1 and 0 give 0.
        return 0;
    }
}
