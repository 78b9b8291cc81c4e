/*
 * Declares what one deployed application exposes on top of ClusterNode: its names, archive,
 * code-base, root, deployment and META-INF URLs, library, module, resource and mail-session lists,
 * naming and deployment contexts, and named lookups of web modules, data sources and database
 * schemas. As an interface, it holds no state and sets no call order of its own.
 */
package com.dorbevel;

import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.ejb.database.DatabaseSchema;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.naming.Context;

/**
 * Several accessors here declare InstantiationException, so callers must handle a failure whenever
 * one of those values is produced. loadClientArchive and saveDescriptor can also fail with
 * IOException.
 */
public interface ApplicationInfo extends ClusterNode
{
  String getDeploymentName();
  String getName6();
  
  List getLibraries();
  List getWebModules();
  List getResources();
  ArchiveInfo getArchiveInfo();
  URL getCodeBase();
  WebModule2 getModuleConfig(String name);
  List getClientModules();
  void setClientModules(List modules);
  List getMailSessions();
  Context getContext();
  URL getRootUrl();
  /**
   * The caller supplies the parent class loader for the client archive, so the loading order is
   * decided by the caller.
   */
  ApplicationClientArchive loadClientArchive(String path, ClassLoader parent) throws InstantiationException, IOException;
  NamespaceAccess getTransactionConfig();
  Context getDeployContext() throws InstantiationException;
  boolean isStandalone();
  URL getDeployUrl();
  List getEjbModules() throws InstantiationException;
  void saveDescriptor(String path) throws IOException;
  DataSourceConfig getDataSource(String name) throws InstantiationException;
  DatabaseSchema getDatabaseSchema(String name) throws InstantiationException;
  MailSessionInfo getMailSession(boolean create);
  List getAdditionalFiles();
  boolean isRedeployable();
  URL getMetaInfUrl();
}
