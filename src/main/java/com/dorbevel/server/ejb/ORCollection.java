/*
 * Lazily loaded collection whose changes are tracked. Elements live in the objects array, which is
 * filled from getObjects on first need. Entries removed while tracking stay in the array as
 * ChangedValue records with a null new value and are counted in deleted, so size is the array
 * length minus that count. Tracked additions are stored as ChangedValue with a null old value, and
 * additions made before loading go to the added array instead. The used flag records that the
 * collection was touched; subclasses supply loading, persistence and the add and remove hooks.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.ORCollectionIterator;
import com.dorbevel.server.rmi.Replaceable;

import java.sql.SQLException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class ORCollection
       extends AbstractCollection
       implements Replaceable
{
  public Object getReplacement()
  {
    // Copies the current contents through iterator, which also loads the elements and marks a
    // mutable collection as used.
    return new ArrayList(this);
  }
  
  public void clear()
  {
    if (objects == null)
      objects = getObjects();
      
    // A ChangedValue whose newValue is already null is skipped, so a repeated clear never counts
    // it twice. Live entries, loaded or added later, are notified, nulled and counted. Example: on
    // a fresh collection with three loaded items and one tracked addition, deleted ends at four
    // and size at zero.
    for (int i=0;i<objects.length;i++)
    {
      if (objects[i] instanceof ChangedValue)
      {
        ChangedValue v = (ChangedValue)objects[i];
        
        if (v.newValue != null)
        {
          notifyRemovedObject(v.newValue);
          v.newValue = null;
          deleted++;
        }
      }
      else
      {
        notifyRemovedObject(objects[i]);
        objects[i] = new ChangedValue(objects[i],null);
        deleted++;
      }
    }
    
    used = true;
  }
  
  
  public int size()
  {
    if (objects == null)
      objects = getObjects();
      
    // Example: five slots holding two removal records give a size of three.
    return objects.length - deleted;
  }
  
  public Iterator iterator()
  {
    if (objects == null)
      objects = getObjects();
    
    // Iterating an immutable collection does not count as a change.
    if (!isImmutable())
      used = true;
    
    return new ORCollectionIterator(this);
  }
  
  /**
   * Expects objects to be loaded already. The index is a raw array slot that includes removal
   * records, and removing an already removed slot changes nothing.
   */
  public void remove(int i)
  {
    used = true;
    
    if (objects[i] instanceof ChangedValue)
    {
      if (((ChangedValue)objects[i]).newValue != null)
      {
        notifyRemovedObject(((ChangedValue)objects[i]).newValue);
        deleted++;
        ((ChangedValue)objects[i]).newValue = null;
      }
    }
    else
    {
      notifyRemovedObject(objects[i]);
      objects[i] = new ChangedValue(objects[i],null);
      deleted++;
    }
  }
  
  
  public boolean remove(Object o)
  {
    return remove(o,true);
  }
  
  public boolean remove(Object o, boolean update)
  {
    if (objects == null)
      objects = getObjects();
    
    // With update, only the first matching live entry is affected, and it is turned into a removal
    // record so the change stays visible to tracking.
    if (update)
    {
      for (int i=0;i<objects.length;i++)
      {
        if (objects[i] instanceof ChangedValue)
        {
          ChangedValue v = (ChangedValue)objects[i];
          
          if (v.newValue != null)
          {
            if (o == v.newValue || o.equals(v.newValue))
            {
              notifyRemovedObject(v.newValue);
              used = true;
              v.newValue = null;
              deleted++;
              return true;
            }
          }
        }
        else
        {
          if (o == objects[i] || o.equals(objects[i]))
          {
            notifyRemovedObject(objects[i]);
            used = true;
            objects[i] = new ChangedValue(objects[i],null);
            deleted++;
            return true;
          }
        }
      }
      
      return false;
    }
    else
    {
      // Without update, the matching slot is cut out of the array without notification, without
      // setting used and without counting in deleted. Example: removing b from [a, b, c] leaves
      // [a, c].
      for (int i=0;i<objects.length;i++)
      {
        if (objects[i] instanceof ChangedValue)
        {
          ChangedValue v = (ChangedValue)objects[i];
          
          if (v.newValue != null && (o == v.newValue || o.equals(v.newValue)))
          {
            Object[] newObjects = new Object[objects.length - 1];
            
            System.arraycopy(objects,0,newObjects,0,i);
            System.arraycopy(objects,i+1,newObjects,i,objects.length - (i+1));
            
            objects = newObjects;
            
            return true;
          }
        }
        else
        {
          if (o == objects[i] || o.equals(objects[i]))
          {
            Object[] newObjects = new Object[objects.length - 1];
            
            System.arraycopy(objects,0,newObjects,0,i);
            System.arraycopy(objects,i+1,newObjects,i,objects.length - (i+1));
            
            objects = newObjects;
            
            return true;
          }
        }
      }
      
      return false;
    }
  }

  public boolean addAll(Collection c)
  {
    boolean b = false;
    
    
    // Lists are walked by index and other collections by iterator; the result is true if any
    // single add returned true.
    if (c instanceof List)
    {
      List l = (List)c;
      
      int si = l.size();
      
      // added one by one so that this collection tracks each change
      for (int i=0;i<si;i++)
        b|=add(l.get(i));
    }
    else
    {
      // added one by one so that this collection tracks each change
    
      Iterator it = c.iterator();
      
      while (it.hasNext())
      {
        if (add(it.next()))
          b = true;
      }
    }
    
    return b;
  }

  public boolean add(Object o)
  {
    // The elements are loaded only when notifyAddedObject returns false, and the base hook always
    // returns true.
    if (!notifyAddedObject(o))
    {
      if (objects == null)
        objects = getObjects();
    }
    
    return add(o, true);
  }

  public boolean add(Object o, boolean update)
  {
    // Null is refused before any state changes.
    if (o == null)
      throw new IllegalArgumentException("Illegal adding of null to a collection cmr-field, see the EJB specification 10.3.8");
    
    // without tracking, load the known objects first so both stay in sync
    if (!update && objects == null)
      objects = getObjects();
    
    if (update)
      used = true;
    
    // check, if we already have known objects
    if (objects != null)
    {
      // Once loaded, each addition copies the array into one slot longer. Example: appending to a
      // three-slot array gives four slots with the new entry at slot 3.
      Object[] newObjects = new Object[objects.length + 1];
      System.arraycopy(objects,0,newObjects,0,objects.length);
      
      // if updating is turned off, just add the object
      newObjects[objects.length] = update ? new ChangedValue(null,o) : o;
      objects = newObjects;
      
      return true;
    }
    
    // objects not loaded yet, so keep the new ones in the added array
    if (added == null)
    {
      // The first addition before loading starts a one-slot added array, and each later one copies
      // it into an array one slot longer.
      Object[] newObjects = new Object[1];
      newObjects[0] = update ? new ChangedValue(null,o) : o;
      added = newObjects;
    }
    else
    {
      Object[] adsO = added;
      
      Object[] newObjects = new Object[adsO.length + 1];
      
      System.arraycopy(adsO,0,newObjects,0,adsO.length);
      
      newObjects[adsO.length] = update ? new ChangedValue(null,o) : o;
      
      added = newObjects;
    }
    
    return true;
  }
  
  public boolean isUsed()
  {
    return used;
  }
  
  public DorbevelEntityContext __getContext() { return context; }

  /**
   * The argument is ignored; any call just marks the collection used.
   */
  public void __setDirty(Object classDef)
  {
    used = true;
  }
  
  /**
   * Leaves used unchanged, so isUsed stays true once it has been set.
   */
  public void __clearDirty()
  {
  }

  /**
   * Owning entity context returned by __getContext; it is assigned from outside.
   */
  public DorbevelEntityContext context;

  public abstract void persist(DataSourceConnection c)
    throws SQLException;

  /**
   * Called before an object is added; does nothing by default.
   */
  public void initializeObject(Object o)
  {
  }

  /**
   * Called immediatly before an object is removed
   */
  public void notifyRemovedObject(Object o)
  {
  }

  /**
   * Runs the initialization hook and reports true, which makes add skip loading the elements.
   */
  public boolean notifyAddedObject(Object o)
  {
    initializeObject(o);
    return true;
  }

  // drops the ChangedValue entries from the objects array
  protected void clearRemoved()
  {
    // Compacts the array by moving the last candidate into each ChangedValue slot and rechecking
    // that slot, so element order is not kept. Every ChangedValue slot is dropped, tracked
    // additions included. Example: [a, X, b, c] with X a record becomes [a, c, b].
    int j = objects.length;
    
    for (int i=0;i<j;i++)
    {
      if (objects[i] instanceof ChangedValue)
      {
        objects[i] = objects[j-- -1];
        i--;
      }
    }
    
    if (j != objects.length)
    {
      Object[] no = new Object[j];
      System.arraycopy(objects,0,no,0,j);
      objects = no;
    }
    
    // Reset because every record it counted has just been dropped.
    deleted = 0;
  }
  
  public abstract Object[] getObjects();
  
  public abstract boolean isImmutable();
  
  /**
   * Objects added before the main objects were loaded.
   */
  protected Object[]       added;
  /**
   * Set by mutations and by iterating a mutable collection; nothing in this class resets it.
   */
  protected boolean        used;
  public Object[]          objects;
  
  public Object            primaryKey;
  
  /**
   * Number of removal records still in objects; size subtracts it.
   */
  protected int            deleted;
}
