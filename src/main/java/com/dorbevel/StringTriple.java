/*
 * Holds three strings fixed by the constructor and read through getters, with no setters and no
 * null checks, so any of them may be null.
 */
package com.dorbevel;

public class StringTriple
{
  private String first;
  private String second;
  private String third;
  
  public String getFirst ()
  {
    return first;
  }
  
  public String getSecond ()
  {
    return second;
  }
  
  public String getThird ()
  {
    return third;
  }
  
  public StringTriple (String first, String second, String third)
  {
    this.first = first;
    this.second = second;
    this.third = third;
  }
}
