package com.dorbevel;

public class IntValue extends PropertyValue {

  public int value;

  public IntValue(String name, int value) {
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
    return new Integer(value);
  }

  /**
   * Returns the value of this property as a double.
   */
  public double getDoubleValue() {
    // Every int converts to double exactly, so this never loses precision.
    return value;
  }
}
