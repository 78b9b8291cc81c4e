/*
 * Acts as a named parameter. It can be read as a double, a string or an int result, and written as
 * a double. Each call passes the stored name to the matching accessor method. The CharString name
 * is turned into a String once, in the constructor.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

public class ParameterSource implements
  DoubleValueProvider,
  StringValueProvider,
  BooleanExpression,
  DoubleValueSetter
{
  private String name;
  
  public ParameterSource(CharString name)
  {
    this.name = name.toString();  
  }
  
  public double getDoubleValue(PropertyAccessor source)
  {
    return source.getDouble2(name);  
  }

  public void setDoubleValue(PropertyAccessor source, double val)
  {
    source.setDouble2(name,val);  
  }
  
  public String getStringValue(PropertyAccessor source)
  {
    return source.getString2(name);  
  }
  
  public int evaluate(PropertyAccessor env)
  {
    return env.getInt2(name);  
  }
  
  public String getName()
  {
    return name;
  }
  
  public String toString()
  {
    return "[parameter: "+name+"]";  
  }
}
