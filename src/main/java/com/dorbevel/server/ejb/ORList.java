/*
 * Lazily loaded list backed by an objects array that is filled from getObjects on first access. A
 * used flag marks that the list was read or changed. Unlike ORCollection it keeps no removal
 * records: inserts and removals rebuild the array directly. Elements added before loading go to
 * the added array, and subclasses supply loading, persistence and the immutability test.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.Replaceable;

import java.sql.SQLException;
import java.util.AbstractList;
import java.util.ArrayList;

public abstract class ORList
       extends AbstractList
       implements Replaceable
{
  protected abstract boolean isImmutable();

  public Object get(int index)
  {
    // Reading a mutable list marks it used, while an immutable one stays unmarked.
    if (!used && !isImmutable())
      used = true;
      
    if (objects == null)
      objects = getObjects();
    
    return objects[index];
  }
  
  public int size()
  {
    if (objects == null)
      objects = getObjects();
      
    return objects.length;
  }

  public Object set(int index, Object element)
  {
    used = true;
    
    if (objects == null)
      objects = getObjects();
    
    Object old = objects[index];
    objects[index] = element;
    return old;
  }
  
  public void add(int index, Object element)
  {
    used = true;
    
    if (objects == null)
      objects = getObjects();

    Object[] ov = objects;
    // Example: inserting x at index 1 of [a, b] copies a, shifts b to slot 2 and gives [a, x, b];
    // an index equal to the size appends.
    Object[] nv = new Object[objects.length + 1];
          
    System.arraycopy(ov,0,nv,0,index);
    System.arraycopy(ov,index,nv,index+1,ov.length-index);
    
    nv[index] = element;

    objects = nv;
  }
  
  public void clear()
  {
    used = true;
    // Swaps in an empty array without loading or notifying, so later calls see an empty list and
    // getObjects is not called.
    objects = new Object[0];
  }

  public Object remove(int index)
  {
    used = true;

    if (objects == null)
      objects = getObjects();

    int size = objects.length;
    
    // Example: removing index 1 from [a, b, c] builds [a, c] and returns b.
    Object[] newobjects = new Object[size - 1];
    Object[] oldobjects = objects;
    
    System.arraycopy(oldobjects, 0, newobjects, 0, index);
    System.arraycopy(oldobjects, index+1, newobjects, index, newobjects.length - index);
    
    objects = newobjects;
    return oldobjects[index];
  }

  public boolean add(Object o)
  {
    used = true;
    
    // Once the list is loaded, appending goes through add(int, Object) at the end; before loading,
    // the element is kept in the added array.
    if (objects != null)
    {
      add(objects.length, o);
      return true;
    }
    
    if (added == null)
    {
      Object[] a = new Object[1];
      a[0] = o;
      added = a;
    }
    else
    {
      Object[] old = added;
      
      Object[] a = new Object[old.length + 1];
      
      System.arraycopy(old,0,a,0,old.length);
      
      a[old.length] = o;
      
      added = a;
    }
    
    return true;
  }
  
  public boolean isUsed()
  {
    return used;
  }

  public Object getReplacement()
  {
    return new ArrayList(this);
  }
  
  public DorbevelEntityContext __getContext() { return context; }
  
  /**
   * The argument is ignored; any call just marks the list used.
   */
  public void __setDirty(Object classDef)
  {
    used = true;
  }
  
  public void __clearDirty()
  {
  }

  public DorbevelEntityContext context;

  /**
   * Called before an object is added; does nothing by default.
   */
  public void initializeObject(Object o)
  {
  }

  /**
   * Runs initializeObject and returns true; no method in this class calls it.
   */
  public boolean notifyAddedObject(Object o)
  {
    initializeObject(o);
    
    return true;
  }

  public void notifyRemovedObject(Object o)
  {
  }

  public abstract Object[] getObjects();
  
  public abstract void persist(DataSourceConnection c)
    throws SQLException;
  
  /**
   * Objects added before the main objects were loaded.
   */
  protected Object[]       added;
  protected boolean        used;
  protected Object[]       objects;
  
  public Object            primaryKey;
}
