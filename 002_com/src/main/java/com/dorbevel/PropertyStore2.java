package com.dorbevel;

public interface PropertyStore2
{
  int getInt2 (String key);

  String getString2 (String key);

  void setDouble2 (String key, double value);

  double getDouble2 (String key);
}
