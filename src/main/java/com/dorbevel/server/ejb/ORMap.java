package com.dorbevel.server.ejb;

import com.dorbevel.ORMapEntrySet;
import com.dorbevel.server.rmi.Replaceable;

import java.sql.SQLException;

/**
 *
 * This class represents the type of in memory table used inside Orion
 * for all Map like data from the database
 *
 */
public abstract class ORMap
     extends java.util.AbstractMap
     implements Replaceable, ContainerManagedObject
{
  /**
   * The container this map was created in
   */
  public DorbevelEntityContext context;

  /**
   * The primary key of the context obejct
   */
  public Object primaryKey;

  /**
   * A array of objects. The array is a list of key value pairs, i.e. to lookup
   * in the map only get(2*i) needs to be checked for equality. The value can
   * then be achieved with get(2*i+1).
   * <br><br>
   * note this array is NOT in anyway synchronized.
   */
  public Object[] objects;

  protected Object[] added;

  /**
   * Number of objects deleted
   */
  protected int deleted;

  /**
   * Marks weather this collection has been used (used = read OR write)
   */
  public boolean used;

  /**
   * @see Map
   */
  public int size()
  {
    // The pair array is loaded from the data source on first use only. Each Map method that reads
    // objects starts with this check.
    if (objects==null)
      objects=getObjects();

    // Removed entries stay in the array as a ChangedValue whose newValue is null, so they are
    // subtracted. For example, 8 slots (4 pairs) with 1 removed gives a size of 3.
    return objects.length/2-deleted;
  } // end of size


  /**
   * @see Map
   */
  public java.util.Set entrySet()
  {
    if (objects==null)
      objects=getObjects();

    return new ORMapEntrySet(this);
  } // end of entrySet


  /**
   * Looks up the value of a key, trying a given index first
   *
   * @param key the key to search
   * @param givenIndex index in objects where the key _may_ be at
   * @return if key is at givenIndex then the value at this place is returned, otherwise,
   *         get(key) is called
   */
  public Object getValue(Object key,int givenIndex)
  {
    // Immutable maps are never marked used by reads. The fast path below compares the key by
    // identity only and does not load objects, so objects must already be set, e.g. by entrySet().
    if (!used && !isImmutable())
      used=true;

    // no synchronized here
    //
    if (objects.length>givenIndex && key==objects[givenIndex])
    {
      Object stored=objects[givenIndex+1];
      return stored instanceof ChangedValue?((ChangedValue)stored).newValue:stored;
    }
    return get(key);
  } // end of getValue

  /**
   * @see Map
   */
  public Object remove(Object key)
  {
    if (objects==null)
      objects=getObjects();

    for (int i=0;i<objects.length;i+=2)
    {
      Object storedKey=objects[i];

      // Keys sit at even indexes. remove(i) is given the key index and returns the live value, or
      // null if the entry was already removed.
      if (storedKey==key || key.equals(storedKey))
        return remove(i);
    }
    return null;
  } // end of remove

  /**
   * @see Map
   */
  public Object put(Object key,Object value)
  {
    notifyAddedObject(value);

    if (value==null)
      throw new UnsupportedOperationException("Null values not allowed");

    if (objects==null)
      objects=getObjects();

    int i;
    Object obj;

    used=true;
    for (i=0;i<objects.length;i+=2)
    {
      obj=objects[i];

      if (obj==key || key.equals(obj))
      {
        // we found it but is there already a ChangedValue record
        //
        obj=objects[i+1];
        if (obj instanceof ChangedValue)
        {
          // yes, there is already a ChangedValue record
          //
          ChangedValue cv=(ChangedValue)obj;
          // A ChangedValue with a null newValue means the entry was removed. Putting it back
          // revives it, so the deleted count drops by one.
          if (cv.newValue==null)
            deleted--;
          Object ret=cv.newValue;
          cv.newValue=value;
          return ret;
        }
        // The first change keeps the value loaded from the data source as the old value next to
        // the new one.
        objects[i+1]=new ChangedValue(obj,value);
        return obj;
      }
    }

    // not found, this is a new
    //
    Object[] tmp=objects;
    // A new key grows the array by one pair and copies every slot. The null old value in its
    // ChangedValue marks the entry as added.
    objects=new Object[tmp.length+2];
    System.arraycopy(tmp,0,objects,0,tmp.length);
    objects[tmp.length]=key;
    objects[tmp.length+1]=new ChangedValue(null,value);
    return null;
  } // end of put


  /**
   * @see Map
   */
  public Object get(Object key)
  {
    if (objects==null)
      objects=getObjects();

    if (!used && !isImmutable())
      used=true;

    for (int i=0;i<objects.length;i+=2)
    {
      Object obj=objects[i];

      if (obj==key || key.equals(obj))
      {
        obj=objects[i+1];

        // A removed entry yields null, the same as a missing key.
        if (obj instanceof ChangedValue)
          obj=((ChangedValue)obj).newValue;

        return obj;
      }
    }

    return null;
  } // end of get


  /**
   * Sets the value from a iterator object
   *
   * @param newValue the new value
   * @param givenIndex index in objects where the key _may_ be at
   */
  public Object setValue(Object key,int givenIndex,Object newValue)
  {
    notifyAddedObject(newValue);

    if (newValue==null)
      throw new UnsupportedOperationException("Null values not allowed");

    // Same lookup as getValue: identity compare at the given index, falling back to the linear
    // search in put().
    if (objects.length>givenIndex && key==objects[givenIndex])
    {
      used=true;
      // we found it but is there already a ChangedValue record
      //
      Object stored=objects[givenIndex+1];
      if (stored instanceof ChangedValue)
      {
        // yes, there is already a ChangedValue record
        //
        ChangedValue cv=(ChangedValue)stored;
        Object ret=cv.newValue;
        // Reviving a removed entry lowers the deleted count, as in put().
        if (ret==null)
          deleted--;
        cv.newValue=newValue;
        return ret;
      }
      objects[givenIndex+1]=new ChangedValue(stored,newValue);
      return stored;
    }
    return put(key,newValue);
  } // end of setValue


  /**
   *
   * Marks the entry whose key is at index i as removed
   *
   * @see java.util.Iterator
   */
  public Object remove(int i)
  {
    used=true;
    // i must be the even index of a key; the value sits at i+1.
    Object oldValue=objects[i+1];

    if (oldValue instanceof ChangedValue)
    {
      oldValue=((ChangedValue)oldValue).newValue;
      // Only a live value is counted, so removing the same entry twice adds to deleted once and
      // returns null the second time.
      if (oldValue!=null)
        deleted++;
      ((ChangedValue)objects[i+1]).newValue=null;
    }else
    {
      deleted++;
      objects[i+1]=new ChangedValue(oldValue,null);
    }

    return oldValue;
  } // end of remove


  /**
   * Request the contents a underlying datasource
   */
  public abstract Object[] getObjects();


  /**
   * Persists potential changes of this object
   *
   * @param con the database connection
   */
  public abstract void persist(DataSourceConnection con)
    throws SQLException;


  /**
   * @return whether this map is immutable
   */
  public abstract boolean isImmutable();

  /**
   * @see Map
   */
  public void clear()
  {
    if (objects==null)
      objects=getObjects();

    for (int i=0;i<objects.length;i+=2)
    {
      if (objects[i+1] instanceof ChangedValue)
        ((ChangedValue)objects[i+1]).newValue=null;
      else
        objects[i+1]=new ChangedValue(objects[i+1],null);
    }
    // Every pair now holds a null newValue, so deleted equals the pair count whatever was removed
    // before.
    deleted=objects.length/2;
    used=true;
  } // end of clear


  /**
   * Method to check if this class was used (including put() operations)
   */
  public boolean isUsed()
  {
    return used;
  } // end of isUsed


  public Object getReplacement()
  {
    // A plain HashMap copy built from entrySet(); later changes to this map do not reach it.
    return new java.util.HashMap(this);
  }


  /**
   * A subclass can call this method if remove has been used and
   * If the deletion status of the objects needs to be final
   */
  protected void clearRemoved()
  {
    int i,l=objects.length;
    for (i=0;i<l;i+=2)
      if (objects[i+1] instanceof ChangedValue && ((ChangedValue)objects[i+1]).newValue==null)
      {
        // Any pair holding a removed ChangedValue (null newValue) is overwritten by the last
        // pair. The scan then steps back two slots so the moved pair is checked too. Pair order is
        // not kept.
        objects[i]=objects[l-2];
        objects[i+1]=objects[l-1];
        i-=2;
        l-=2;
      }

    if (l!=objects.length)
    {
      // Shrinks to the surviving pairs, e.g. 10 slots with 2 such pairs leave 6.
      Object[] tmp=new Object[l];
      System.arraycopy(objects,0,tmp,0,l);
      objects=tmp;
    }

    deleted=0;
  } // end of clearRemoved


  /** Called when the dirty flag is to be cleared
   *
   */
  public void __clearDirty()
  {
  } // end of __clearDirty


  public void __setDirty(Object aSender)
  {
    used=true;
  } // end of __setDirty


  public DorbevelEntityContext __getContext()
  {
    return context;
  } // end of __getContext


  public void initializeObject(Object o)
  {
  } // end of initializeObject

  public boolean notifyAddedObject(Object o)
  {
    initializeObject(o);
    return true;
  } // end of notifyAddedObject


  public void notifyRemovedObject(Object o)
  {
  } // end of notifyRemovedObject
} // end of ORMap
