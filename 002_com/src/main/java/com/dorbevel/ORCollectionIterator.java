/*
 * Iterates over the objects array of an ORCollection. Plain entries are yielded as they are,
 * ChangedValue entries are yielded as their newValue, and changes whose newValue is null are
 * skipped. advance fetches the next value one step ahead, so hasNext only tests whether that value
 * is non-null.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.ChangedValue;
import com.dorbevel.server.ejb.ORCollection;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ORCollectionIterator implements Iterator
{
    private ORCollection collection;

    private int index;
    private int lastIndex;

    private Object nextValue;

    public ORCollectionIterator( ORCollection collection )
    {
        this.collection = collection;

        advance();
    }

    public boolean hasNext()
    {
        // A null value here means there is no further element, so a plain null entry in the array
        // also ends the iteration.
        return ( nextValue == null ) ? false : true;
    }

    public Object next()
    {
        Object result = nextValue;
        
        if( result == null )
          throw new NoSuchElementException();

        advance();

        return result;
    }

    protected void advance()
    {
        // At this point index is just past the element that next is returning, so lastIndex
        // records that element's array position for remove. Example: with objects [A, a change
        // with null newValue, B], the first next returns A; advance sets lastIndex to 0 and then
        // skips ahead to B.
        lastIndex = index - 1;

        ChangedValue value;

        do
        {
            if( index >= collection.objects.length ) // At end
            {
                nextValue = null;

                return;
            }
            else
            {
                Object tmp = collection.objects[ index ];

                index++;

                if( !( tmp instanceof ChangedValue ) )
                {
                    nextValue = tmp;

                    return;
                }
                else
                {
                    value = (ChangedValue)tmp;
                }
            }
        }
        while( value.newValue == null ); // Skip changes without a new value

        // Change has a new value

        nextValue = value.newValue;
    }

    public void remove()
    {
        // remove needs a preceding next and works once per next, because it resets lastIndex to
        // -1. lastIndex is also -1 before the first next.
        if( lastIndex < 0 )
            throw new IllegalStateException();

        collection.remove( lastIndex );
        
        lastIndex = -1;
    }
}
