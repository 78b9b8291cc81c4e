/*
 * Remote interface for administering one deployed application from another process: restarting or
 * uninstalling it, creating, deploying and removing its web, EJB, client and connector modules,
 * and managing its data sources, mail sessions, library paths and JMS server. It also exposes
 * statistics, deployment information, a file naming context and direct SQL execution.
 * RemoteException extends IOException, so every method here can report a communication failure.
 */
package com.dorbevel.server.administration;

import com.dorbevel.naming.ContextRemote;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.ejb.administration.EJBPackageAdministrator;
import com.dorbevel.server.http.administration.HttpApplicationAdministrator;
import com.dorbevel.server.jms.administration.JMSServerAdministrator;
import com.dorbevel.util.ErrorHandler;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.sql.RowSet;

/**
 * Extending Remote is what lets RMI export implementations and hand callers stubs for this type.
 */
public interface ApplicationAdministrator extends Remote {
  public void restart() throws RemoteException, InstantiationException;

  public byte[] getDeployedArchive() throws RemoteException;

  public void uninstall(boolean undeploy) throws RemoteException;

  public Map getModules(ErrorHandler eh) throws RemoteException, InstantiationException;

  public void flushEJBCache(String moduleName) throws RemoteException;

  public DataSourceRuntimeInfo[] getDataSourceInfo() throws RemoteException, InstantiationException;

  public List getCMPDataSourceNames() throws RemoteException, InstantiationException;

  public List getMailSessions() throws RemoteException;

  public void addMailSession(MailSessionInfo info) throws InstantiationException, RemoteException, IOException;

  public void removeMailSession(String name) throws InstantiationException, IOException;

  public List getDataSources() throws RemoteException;

  /**
   * Returns another remote administrator, so callers can reach user management through this one
   * object.
   */
  public UserAdministrator getUserAdministrator() throws RemoteException;

  /**
   * Both the database and the remote call can fail here; the rows come back as a RowSet.
   */
  public RowSet executeSQL(String datasourceName, String sql)
      throws SQLException, RemoteException;

  public Map getDeploymentInfo() throws RemoteException, IOException, InstantiationException;

  public void installDataSource(Map dataSource) throws RemoteException, IOException, InstantiationException;

  public void removeDataSource(String dataSourceName) throws RemoteException, IOException, InstantiationException;

  public void updateDataSource(DataSourceConfig ds) throws RemoteException, IOException, InstantiationException;

  /**
   * Both tables are described by maps rather than by typed objects, so naming, SQL and remote
   * failures can all surface.
   */
  public void copyTable(Map target, Map source) throws NamingException, SQLException, RemoteException, InstantiationException;

  public ContextRemote getFileContext() throws RemoteException, NoInitialContextException;

  public Map getStatistics() throws RemoteException;

  public String getDisplayName() throws RemoteException;

  /**
   * The three create methods share the (name, isPath) signature and each returns a further remote
   * administrator for the new module.
   */
  public HttpApplicationAdministrator createWebApp(String name, boolean isPath) throws RemoteException, InstantiationException, IOException;

  public ApplicationClientAdministrator createApplicationClient(String name, boolean isPath) throws RemoteException, InstantiationException, IOException;

  public EJBPackageAdministrator createEJBPackage(String name, boolean isPath) throws RemoteException, InstantiationException, IOException;

  public void removeModule(String name) throws InstantiationException, IOException, RemoteException;

  public JMSServerAdministrator getJMSServerAdministrator() throws RemoteException;

  public List getLibraryPaths() throws RemoteException;

  public void setLibraryPaths(List list) throws RemoteException;

  /**
   * The four deploy methods share one shape: an archive URL, the archive bytes, the deployment
   * descriptor bytes and a settings map, and each returns a map.
   */
  public Map deployWebApp(String warUrl, byte[] archive, byte[] deploymentDescriptor, Map deployment)
      throws InstantiationException, IOException, RemoteException;

  public Map deployEJBPackage(String warUrl, byte[] archive, byte[] deploymentDescriptor, Map deployment)
      throws InstantiationException, IOException, RemoteException;

  public Map deployApplicationClient(String warUrl, byte[] archive, byte[] deploymentDescriptor, Map deployment)
      throws InstantiationException, IOException, RemoteException;

  public Map deployConnector(String rarUrl, byte[] archive, byte[] deploymentDescriptor, Map deployment)
      throws InstantiationException, IOException, RemoteException;

  /**
   * Only IOException is declared, which still covers RemoteException.
   */
  public boolean isConnectorDeployed(String rarUrl) throws IOException;
}
