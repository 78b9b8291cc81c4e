package com.dorbevel;

import com.dorbevel.util.ByteString;

/**
 * Holds a named ByteString property value and converts it to text or a double through the
 * ByteString's toString; text that is not numeric makes getDoubleValue throw
 * NumberFormatException.
 */
public class ByteStringValue extends PropertyValue{
  public ByteString byteString;

  public ByteStringValue(String name,ByteString byteString){
    super();

    this.name=name;
    this.byteString=byteString;
  }

  public String getStringValue(){
    return byteString.toString();
  }

  public Object getValue(){
    return byteString;
  }

  public double getDoubleValue(){
    return Double.parseDouble(byteString.toString());
  }
}
