package com.dorbevel;

import java.util.Set;

public class SetNameFilter implements StringMatcher
{
  protected Set names;

  public SetNameFilter(Set names)
  {
    this.names = names;
  }

  /*
   * Compares the simple class name of nameToTest with the elements of 
   * our set of names.
   * @param nameToTest The full name of the class to test.
   */
  public boolean matches(String nameToTest)
  {
    // With no dot, lastIndexOf gives -1 and the whole string is kept; "a.b.Foo" becomes "Foo".
    String className = nameToTest.substring(nameToTest.lastIndexOf('.')+1);

    return names.contains(className);    
  }        

}
