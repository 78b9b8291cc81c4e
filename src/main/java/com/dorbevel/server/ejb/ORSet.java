package com.dorbevel.server.ejb;

import com.dorbevel.ORSetIterator;
import com.dorbevel.server.rmi.Replaceable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * In-memory set over a flat array, one element per slot. An element wrapped in a ChangedValue has
 * changed since loading: a null newValue marks it removed and a null old value marks it added.
 */
public abstract class ORSet
     extends java.util.AbstractSet
     implements Replaceable
{
  public DorbevelEntityContext context;
  public java.lang.Object primaryKey;
  public java.lang.Object[] objects;

  /**
   * Number of objects deleted
   */
  protected int deleted;

  /**
   * Marks weather this collection has been used (used = read OR write)
   */
  protected boolean used;

  public Object getReplacement()
  {
    return new HashSet(this);
  }

  public Iterator iterator()
  {
    if (objects==null)
      objects=getObjects();

    return new ORSetIterator(this);
  }


  public void clear()
  {
    if (objects==null)
      objects=getObjects();

    // Entries already removed are skipped, so notifyRemovedObject fires and deleted grows once per
    // live element.
    for (int i=0;i<objects.length;i++)
      if (objects[i] instanceof ChangedValue)
      {
        ChangedValue cv=(ChangedValue)objects[i];
        if (cv.newValue!=null)
        {
          notifyRemovedObject(cv.newValue);
          cv.newValue=null;
          deleted++;
        }
      }else
      {
        notifyRemovedObject(objects[i]);
        objects[i]=new ChangedValue(objects[i],null);
        deleted++;
      }

    used=true;
  } // end of clear


  public int size()
  {
    if (objects==null)
      objects=getObjects();
    // Removed markers stay in the array, so they are subtracted. For example, 5 slots with 2
    // removed give a size of 3.
    return objects.length-deleted;
  }


  public boolean add(Object obj)
  {
    return add(obj,true);
  } // end of add


  public boolean addAll(Collection collection)
  {
    boolean modified=false;

    if (collection instanceof List)
    {
      List list=(List)collection;

      // Lists are walked by index. The |= keeps adding after the first success, so every element
      // is offered.
      for (int c=0;c<list.size();c++)
        modified|=add(list.get(c));

      return modified;
    }

    for (Object o:collection)
      modified|=add(o);

    return modified;

  }


  public boolean add(Object obj,boolean isUsed)
  {
    if (obj==null)
      throw new IllegalArgumentException("Illegal adding of null to a collection cmr-field, see the EJB specification 10.3.8");

    if (objects==null)
      objects=getObjects();

    int i;
    Object oldValue;
    Object[] tmp;

    // check if invoked by add(Object)
    //
    if (isUsed)
      used=true;

    for (i=0;i<objects.length;i++)
    {
      oldValue=objects[i];

      // Removed markers (null newValue) never match, so re-adding a removed element appends a new
      // slot.
      if (oldValue instanceof ChangedValue)
      {
        ChangedValue cv=(ChangedValue)oldValue;

        if (cv.newValue!=null && obj.equals(cv.newValue))
        {
          // An equal element already present is replaced by the given instance and false is
          // returned.
          cv.newValue=obj;
          return false;
        }
      } else if (obj.equals(oldValue))
      {
        objects[i]=obj;
        return false;
      }
    }
    // When isUsed is false the element is stored bare, like a value loaded from the data source,
    // and no listener is notified.
    if (isUsed)
      notifyAddedObject(obj);
    tmp=objects;
    objects=new Object[objects.length+1];
    System.arraycopy(tmp,0,objects,0,tmp.length);
    objects[tmp.length]=isUsed?new ChangedValue(null,obj):obj;
    return true;
  } // end of add


  public void remove(int i)
  {
    used=true;

    // Removing an already removed slot does nothing.
    if (objects[i] instanceof ChangedValue)
    {
      if (((ChangedValue)objects[i]).newValue!=null)
      {
        notifyRemovedObject(((ChangedValue)objects[i]).newValue);
        deleted++;
        ((ChangedValue)objects[i]).newValue=null;
      }
    }else
    {
      notifyRemovedObject(objects[i]);
      deleted++;
      objects[i]=new ChangedValue(objects[i],null);
    }
  } // end of remove


  public boolean remove(Object obj)
  {
    return remove(obj,true);
  } // end of remove


  /**
   *
   *
   * @param obj the object to remove
   * @param used if true the removal is recorded, otherwise the object is dropped from the array
   */
  public boolean remove(Object obj,boolean used)
  {
    if (objects==null)
      objects=getObjects();

    // The parameter used hides the field, hence this.used below. When it is false, a match is cut
    // out of the array with no marker, and deleted, the used field and notifyRemovedObject are
    // left alone.
    if (used)
    {
      for (int i=0;i<objects.length;i++)
      {
        Object oldValue=objects[i];
        if (oldValue instanceof ChangedValue)
        {
          ChangedValue cv=(ChangedValue)oldValue;
          // Identity is tested before equals; removed markers never match.
          if (cv.newValue!=null && (obj==cv.newValue || obj.equals(cv.newValue)))
          {
            notifyRemovedObject(cv.newValue);
            cv.newValue=null;
            deleted++;
            this.used=true;
            return true;
          }
        }else
        if (obj==oldValue || obj.equals(oldValue))
        {
          notifyRemovedObject(oldValue);
          objects[i]=new ChangedValue(oldValue,null);
          deleted++;
          this.used=true;
          return true;
        }
      }
    }else
    {
      for (int i=0;i<objects.length;i++)
      {
        Object oldValue=objects[i];
        if (oldValue instanceof ChangedValue)
        {
          ChangedValue cv=(ChangedValue)oldValue;
          if (cv.newValue!=null && (obj==cv.newValue || obj.equals(cv.newValue)))
          {
            Object[] tmp=objects;
            objects=new Object[objects.length-1];
            // Copies the slots around i. With 5 slots and i=2, slots 0-1 stay and slots 3-4 move
            // to 2-3.
            System.arraycopy(tmp,0,objects,0,i);
            System.arraycopy(tmp,i+1,objects,i,tmp.length-(i+1));
            return true;
          }
        }else
        if (obj==oldValue || obj.equals(oldValue))
        {
          Object[] tmp=objects;
          objects=new Object[objects.length-1];
          System.arraycopy(tmp,0,objects,0,i);
          System.arraycopy(tmp,i+1,objects,i,tmp.length-(i+1));
          return true;
        }
      }
    }

    return false;
  }


  /**
   * Method to check if this class was used (including add() operations)
   */
  public boolean isUsed()
  {
    return used;
  } // end of isUsed


  protected abstract boolean isImmutable();

  public abstract Object[] getObjects();

  /**
   * Persists modifications
   */
  public abstract void persist(DataSourceConnection con)
    throws SQLException;

  /**
   * A subclass can call this method if remove has been used and
   * If the deletion status of the objects needs to be final
   */
  protected void clearRemoved()
  {
    // Nothing is marked removed, so the array is left as is.
    if (deleted==0)
      return;
    int i,l=objects.length;
    for (i=0;i<l;i++)
      if (objects[i] instanceof ChangedValue && ((ChangedValue)objects[i]).newValue==null)
      {
        // The last slot fills the hole and i steps back so that slot is examined; slot order is
        // not kept. Only removed markers go; added or changed entries stay wrapped.
        objects[i]=objects[--l];
        i--;
      }

    if (l!=objects.length)
    {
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


  public DorbevelEntityContext __getContext()
  {
    return context;
  } // end of __getContext

} // end of ORSet
