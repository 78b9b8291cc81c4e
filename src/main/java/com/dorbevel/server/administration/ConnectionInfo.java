package com.dorbevel.server.administration;

import java.io.Serializable;

/**
 * Bean to contain connection information
 *
 */
public class ConnectionInfo implements Serializable {
  /**
   * Changing this value makes previously serialized instances unreadable.
   */
  private static final long serialVersionUID = -3523880675037507024L;
  
  /**
   * The address is kept in whatever form the caller supplies.
   */
  private String address; // A client address
  private String username; // Name of user for which this connection was made
  private String connectionType; // HTTP, RMI, AJP13, etc. protocol being used
  private long connectionTime; // Time when this connection was established 
  private long connectionLength; // Length of time that this connection lasted

  public String getAddress() {
    return address;
  }

  public String getUsername() {
    return username;
  }

  public String getConnectionType() {
    return connectionType;
  }

  public long getConnectionTime() {
    return connectionTime;
  }

  public long getConnectionLength() {
    return connectionLength;
  }

  /**
   * Stores every value as given, without checks; any string may be null.
   */
  public ConnectionInfo(String address, String username, String connectionType, 
      long connectionTime, long connectionLength) {
    this.address = address;
    this.username = username;
    this.connectionType = connectionType;
    this.connectionTime = connectionTime;
    this.connectionLength = connectionLength;
  }
}
