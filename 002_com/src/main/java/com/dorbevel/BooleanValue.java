package com.dorbevel;

public class BooleanValue extends PropertyValue {

  public boolean value;

  public BooleanValue(String name, boolean value) {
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
    // Returns the shared Boolean constants, so equal values give the same object.
    return value
      ? Boolean.TRUE
      : Boolean.FALSE;
  }

  /**
   * Returns the value of this property as a double.
   */
  public double getDoubleValue() {
    // true maps to 1.0 and false to 0.0.
    return (value)
      ? 1.0
      : 0.0;
  }
}
