/*
 * Serializable value that carries one name string, returned by getName and shown by toString as
 * <Singleton 'name'>.
 */
package com.dorbevel.server.rmi;

import java.io.Serializable;

public class SingletonHolder
  implements Serializable
{
  public static final long serialVersionUID = -5170490924845340252L;
  
  private String name;
  
  public String getName() { return this.name; }
  
  public String toString() {
    return new StringBuffer().append("<Singleton '").append(this.name).append("'>").toString();
  }
  
  public SingletonHolder(String name) {
    this.name = name; }}
