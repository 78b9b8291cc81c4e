package com.dorbevel;

public class FloatValue extends PropertyValue {

  public float value;

  public FloatValue(String name, float value) {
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
    return new Float(value);
  }

  /**
   * Returns the value of this property as a double.
   */
  public double getDoubleValue() {
    // Widening to double is exact but keeps float rounding, so 0.1f comes back as
    // 0.10000000149011612.
    return value;
  }
}
