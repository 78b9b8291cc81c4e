/*
 * Iterates an ORMap whose objects array holds pairs, a key at each even index and its value at the
 * next index. It skips pairs whose value is null or is a ChangedValue with a null newValue. The
 * next entry is always fetched ahead of time into current, so hasNext only checks it for null.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.ChangedValue;
import com.dorbevel.server.ejb.ORMap;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ORMapIterator
	implements
		Iterator
{
  private ORMap map;
  private int position;
  private ORMapEntry current;
  private int lastPosition;

  public ORMapIterator(ORMap map)
  {
    this.map = map;
    this.advance();
  }

  protected void advance()
  {
		// position stays even; each step reads the value slot position + 1 and moves by one pair.
		while(this.position < this.map.objects.length)
		{
			Object test = this.map.objects[this.position + 1];
			if(
				test != null && 
				(
					test instanceof ChangedValue == false ||
					((ChangedValue)test).newValue != null))
			{
				// The entry keeps the key and the even index of its pair.
				this.current =
					new ORMapEntry(
							this.map, 
							this.map.objects[this.position],
						 	this.position);
				// Leaves position just past the pair being returned.
				this.position += 2;
				return;
			}
			this.position += 2;
		}
		this.current = null;
  }

  public boolean hasNext()
  {
    if(this.current == null) return false;
    return true;
  }

  public java.lang.Object next()
  {
    ORMapEntry result;

    if((result = this.current) == null) throw new NoSuchElementException();
    // Because advance had already moved position two past the returned pair, position - 2 is that
    // pair's index.
    this.lastPosition = this.position - 2;
    this.advance();
    return result;
  }

  public void remove()
  {
		if(this.position > this.map.objects.length) throw new NoSuchElementException(String.valueOf(this.position / 2));
    this.map.remove(this.lastPosition);
    // Restarts the scan at the removed pair's index, so whatever that slot holds after removal is
    // examined again.
    this.position = this.lastPosition;
    this.advance();
  }
}
