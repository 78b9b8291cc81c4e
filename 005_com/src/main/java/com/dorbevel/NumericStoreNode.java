/*
 * Numeric expression that evaluates its source, stores the result through its setter, and returns
 * that value.
 */
package com.dorbevel;

public
class NumericStoreNode
  implements DoubleValueProvider
{
  private DoubleValueSetter   target;
  private DoubleValueProvider source;

  /**
   * Creates a new NumericStoreNode.
   */
  public NumericStoreNode(DoubleValueSetter target, DoubleValueProvider source)
  {
    this.target = target;
    this.source = source;
  }
  
  public double getDoubleValue(PropertyAccessor properties)
  {
    double result = source.getDoubleValue(properties);
    
    // The store happens before returning, so the assignment is also the expression's value.
    target.setDoubleValue(properties, result);
    
    return result;
  }
}
