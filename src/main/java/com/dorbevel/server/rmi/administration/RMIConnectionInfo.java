/*
 * Adds three values to the base connection record: the last application used, whether the
 * connection is a cluster one, and the number of calls made. All three are set once in the
 * constructor and can only be read afterwards.
 */
package com.dorbevel.server.rmi.administration;

import com.dorbevel.server.administration.ConnectionInfo;

public class RMIConnectionInfo extends ConnectionInfo
{
  private static final long serialVersionUID = -3523880675037507025L;
  private String lastUsedApplication;
  public static final int CLUSTER_BOTH = 1;
  public static final int CLUSTER_YES = 2;
  public static final int CLUSTER_NO = 3;
  private int callsMade;
  private boolean cluster;
  
  public String getLastUsedApplication()
  {
    return this.lastUsedApplication;
  }
  
  public boolean isCluster() {
    return this.cluster;
  }
  
  public int getCallsMade() {
    return this.callsMade;
  }
  
  /**
   * The first five arguments go to the base class unchanged; the last three fill this class's
   * fields.
   */
  public RMIConnectionInfo(String _connectionId, String _user, String _hostName, long _connectDate, long _lastAccessDate, String _lastApplication, boolean cluster, int callsMade)
  {
    super(_connectionId, _user, _hostName, _connectDate, _lastAccessDate);
    this.lastUsedApplication = _lastApplication;
    this.cluster = cluster;
    this.callsMade = callsMade;
  }
}
