/*
 * Named parameter used as an expression leaf: each accessor reads or writes the store entry with
 * the same name, as a double, int or string. One object can therefore serve as a numeric, string,
 * boolean or assignable operand, depending on how the caller uses it.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;

public class ParameterExpression
     implements DoubleExtractor,
                StringExtractor,
                Resolvable,
                WeightedSetter
{
  private String parameterName;

  public String toString() {
    // For the name x this gives "[parameter: x]".
    return "[parameter: "+parameterName+"]";
  }

  public ParameterExpression(CharString parameterName) {
    this.parameterName = parameterName.toString();
  }

  public void setWeight(PropertyStore2 store, double newValue) {
    store.setDouble2(parameterName, newValue);
  }

  public int resolve(PropertyStore2 store) {
    return store.getInt2(parameterName);
  }

  public double getDoubleValue(PropertyStore2 store) {
    double v = store.getDouble2(parameterName);
    return v;
  }

  public String getStringValue(PropertyStore2 store) {
    return store.getString2(parameterName);
  }

}
