/*
 * Address and port pair whose equality treats the wildcard address as matching any address on the
 * same port.
 */
package com.dorbevel;

import java.net.InetAddress;

public class HostPort
{
  private InetAddress address;
  private int port;
  
  public static InetAddress wildcardAddress = null;
  
  static{
    try{
      // If resolving fails the field stays null, and then only exactly equal addresses match.
      wildcardAddress = InetAddress.getByName("0.0.0.0");
    }catch(Throwable t){}
  }
  
  public String toString(){
    return new StringBuffer().append("[").append(address.toString()).append(":").append(port).append("]").toString();
  }
  
  public HostPort(InetAddress address, int port){
    this.address = address;
    this.port = port;
  }
  
  public int hashCode(){
    // Hash depends on the port alone, since wildcard equality lets two different addresses be
    // equal.
    return port * 100;
  }
  
  public boolean equals(Object o){
    if(!(o instanceof HostPort)){
      return false;
    }
    HostPort hostPort = (HostPort)o;
    return 
      hostPort.port == port && 
      (hostPort.address.equals(address) || hostPort.address.equals(wildcardAddress) || address.equals(wildcardAddress));
  }
}
