/*
 * Keeps a list of method descriptors without duplicates and scores how well a given method matches
 * them. The list is an array that is replaced by a copy on each add or remove, and both operations
 * fire a "methods" property change. matchScore asks each descriptor for its score and returns the
 * best one.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.util.AbstractDescribable;

import java.lang.reflect.Method;

public class MethodContainer extends AbstractDescribable
{
  private MethodDescriptor[] methods;
  private EJBPackage jar;
  
 /** 
  *  Returns the best match score of the contained method descriptors
  *  (see {@link com.dorbevel.server.ejb.deployment.MethodDescriptor#matchScore MethodDescriptor.matchScore});
  *  a score of 3 is returned as soon as it is found.
  */
  public int matchScore(String className,Method method,boolean includePrimary,boolean includeRelated)
  {
    int matchScore = 0;
    if (methods!=null)
    {
      for (int i=0;i<methods.length;i++)
      {
        MethodDescriptor d = methods[i];
        
        // Folds the two flags into one number. Primary adds 1, and related adds 3 or else 1, so
        // the value is between 1 and 4; with both flags true it is 4.
        int newAssm = (includePrimary ? 1 : 0) + (includeRelated ? 3 : 1);

        int dm = d.matchScore(className,method, newAssm);
        
        // Keeps the highest score seen and returns as soon as a descriptor scores exactly 3.
        if (dm>matchScore) {
          if (dm==3) {
            matchScore = 3;
            return matchScore;
          } else {
            matchScore = dm;
          }
        }
      }
    }
    
    return matchScore;
  }
  
  public void addMethod(MethodDescriptor d)
  {
    // An entry equal to one already stored is ignored, and no event is fired for it.
    if (methods!=null)
    {
      for (int i=0;i<methods.length;i++)
        if (d.equals(methods[i]))
          return;
    }
    
    int newLength = methods==null?1:methods.length+1;
    MethodDescriptor[] newMethods = new MethodDescriptor[newLength];
    if (methods!=null)
      System.arraycopy( methods, 0, newMethods, 0, methods.length );
    
    methods = newMethods;
    methods[methods.length-1]=d;
    firePropertyChange("methods",null,d);    
  }
  
  public MethodDescriptor[] getMethods()
  {
    // Returns an empty array when nothing has been added; otherwise it returns the stored array
    // itself.
    if (methods==null)
      return new MethodDescriptor[0];
    else
      return methods;
  }
  
  public EJBPackage getJar()
  {
    return jar;  
  }
  
  public void removeMethod(MethodDescriptor d)
  {
    if (methods==null)
      return;
    
    for (int i=0;i<methods.length;i++)
      if (d.equals(methods[i]))
      {
        // Removes only the first equal entry and shifts the later ones down by one place.
        MethodDescriptor[] newMethods = new MethodDescriptor[methods.length-1];
        System.arraycopy( methods, 0, newMethods, 0, i );
        System.arraycopy( methods, i+1, newMethods, i, newMethods.length-i );
        methods = newMethods;
        break;
      }
    
    // The event fires even when no entry matched and the list is unchanged.
    firePropertyChange("methods",d,null);
  }
  
  public String toString()
  {
    return "[" + getName6() + ": " + methods + ']';
  }
  
  public MethodContainer(EJBPackage jar)
  {
    this.jar = jar;  
  }
  
}
