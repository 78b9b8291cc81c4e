package com.dorbevel;

public class DoubleValue2 extends PropertyValue {

  public double value;

  public DoubleValue2(String name, double value) {
    this.name = name;
    this.value = value;
  }

  /**
   * Returns the literal string value of this property.
   */
  public String getStringValue() {
    return String.valueOf(value);
  }

  public Object getValue() {
    // Boxes a new Double on every call, so callers must compare results with equals, not ==.
    return new Double(value);
  }

  /**
   * Returns the value of this property as a double.
   */
  public double getDoubleValue() {
    return value;
  }
}
