/*
 * Decorates one Resolvable, evaluating it on the same PropertyStore2 and remapping its integer
 * verdict so that two outcomes trade places and every other value collapses to one.
 */
package com.dorbevel;

public class InvertedFilter
    implements Resolvable
{
    private Resolvable inner;

    public InvertedFilter(Resolvable inner)
    {
        this.inner = inner;
    }

    public int resolve(PropertyStore2 fileName)
    {
        int innerResult = inner.resolve(fileName);

        // Swap 0 and 1; any other result becomes 2
        if (innerResult == 0)
        {
            return 1;
        }

        if (innerResult == 1)
        {
            return 0;
        }

        return 2;
    }
}
