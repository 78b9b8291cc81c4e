package com.dorbevel.server.ejb;

/**
 * Vector facade whose calls are passed to the wrapped ORList; the Vector's own storage is not
 * used.
 */
public class ORVector
     extends java.util.Vector
{
  public ORList list;


  public void add(int index,java.lang.Object element)
  {
    list.add(index,element);
  } // end of add

  public boolean add(java.lang.Object element)
  {
    return list.add(element);
  } // end of add


  public boolean addAll(java.util.Collection c)
  {
    return list.addAll(c);
  } // end of addAll


  public boolean addAll(int index,java.util.Collection c)
  {
    return list.addAll(index,c);
  } // end of addAll


  public void addElement(java.lang.Object element)
  {
  } // end of addElement


  public void clear()
  {
    list.clear();
  } // end of clear


  public java.lang.Object clone()
  {
    // Returns a plain Vector copy of the list's current elements, not another view of the list.
    return new java.util.Vector(list);
  } // end of clone


  public boolean contains(java.lang.Object element)
  {
    return list.contains(element);
  } // end of contains


  public boolean containsAll(java.util.Collection c)
  {
    return list.containsAll(c);
  } // end of containsAll


  public void copyInto(java.lang.Object[] array)
  {
    list.toArray(array);
  }

  public java.lang.Object elementAt(int index)
  {
    return list.get(index);
  } // end of elementAt


  public java.util.Enumeration elements()
  {
    return java.util.Collections.enumeration(list);
  } // end of elements


  /**
   * Capacity has no meaning here because the elements live in list.
   */
  public void ensureCapacity(int minCapacity)
  {
  } // end of ensureCapacity


  public boolean equals(java.lang.Object other)
  {
    // Equality and hash code follow the list, so this compares like any List.
    return list.equals(other);
  } // end of equals


  public java.lang.Object firstElement()
  {
    return list.get(0);
  } // end of firstElement


  public java.lang.Object get(int index)
  {
    return list.get(index);
  } // end of get


  public int hashCode()
  {
    return list.hashCode();
  } // end of hashCode


  public int indexOf(java.lang.Object element)
  {
    return list.indexOf(element);
  } // end of indexOf


  public int indexOf(java.lang.Object element,int index)
  {
    // Searches the tail view and maps the result back. An element found at 2 in the sublist
    // starting at index 3 returns 5; a miss stays -1.
    int found=list.subList(index,list.size()).indexOf(element);
    return found<0?-1:found+index;
  } // end of indexOf


  public void insertElementAt(java.lang.Object element,int index)
  {
    list.add(index,element);
  } // end of insertElementAt


  public boolean isEmpty()
  {
    return list.isEmpty();
  } // end of isEmpty


  public java.lang.Object lastElement()
  {
    return list.get(list.size()-1);
  } // end of lastElement


  public int lastIndexOf(java.lang.Object element)
  {
    return list.lastIndexOf(element);
  } // end of lastIndexOf


  public int lastIndexOf(java.lang.Object element,int index)
  {
    return list.subList(0,index+1).lastIndexOf(element);
  } // end of lastIndexOf


  public java.lang.Object remove(int index)
  {
    return list.remove(index);
  } // end of remove


  public boolean remove(java.lang.Object element)
  {
    return list.remove(element);
  } // end of remove


  public boolean removeAll(java.util.Collection c)
  {
    return list.removeAll(c);
  } // end of removeAll


  public void removeAllElements()
  {
    clear();
  } // end of removeAllElements


  public boolean removeElement(java.lang.Object element)
  {
    return list.remove(element);
  } // end of removeElement


  public void removeElementAt(int index)
  {
    list.remove(index);
  } // end of removeElementAt


  public boolean retainAll(java.util.Collection c)
  {
    return list.retainAll(c);
  } // end of retainAll


  public java.lang.Object set(int index,java.lang.Object element)
  {
    return list.set(index,element);
  } // end of set


  public void setElementAt(java.lang.Object element,int index)
  {
    list.set(index,element);
  } // end of setElementAt


  public void setSize(int newSize)
  {
  } // end of setSize


  public int size()
  {
    return list.size();
  } // end of size


  public java.util.List subList(int fromIndex,int toIndex)
  {
    return list.subList(fromIndex,toIndex);
  } // end of subList


  public java.lang.Object[] toArray()
  {
    return list.toArray();
  } // end of toArray


  public java.lang.Object[] toArray(java.lang.Object[] array)
  {
    return list.toArray(array);
  } // end of toArray


  public ORVector(ORList list1)
  {
    // Initial capacity 0 and increment 1. The inherited array stays empty since each method here
    // goes to list.
    super(0,1);
    list=list1;
  }

}
