/*
 * Declares one operation that applies a double weight to a property store.
 */
package com.dorbevel;

public interface WeightedSetter {
  public void setWeight(PropertyStore2 propertyStore, double weight);
}
