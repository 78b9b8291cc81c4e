/*
 * Reads and writes a data-sources configuration: parseDeploymentNode sends each data-source
 * element to addDataSource, which stores the parsed entry and then derived entries built from its
 * locations, all in one list. getDataSources hands that list to callers. writeContent and
 * writeDataSources serialize it back out, writing only entries not marked implicit.
 */
package com.dorbevel.server;

import com.dorbevel.xml.XMLConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLDataSourcesConfig
    extends XMLConfig
{
    /**
     * Stays null until the first data-source element is parsed, unless the list constructor
     * supplies it.
     */
    protected List dataSources;

    public void parseDeploymentNode (Node node) throws InstantiationException
    {
        // Any other element name goes to the superclass, so only data-source elements reach
        // addDataSource.
        if (node.getNodeName().equals ("data-source"))
            addDataSource (node);
        else
            super.parseDeploymentNode (node);
    }

    /**
     * Parses a data-source element and adds the implicit XA, pooled and
     * CMT data sources derived from its locations.
     */
    public void addDataSource (Node node) throws InstantiationException
    {
        DataSourceConfig dsc = new DataSourceConfig (node);

        if (dataSources == null)
        {
            dataSources = new ArrayList();
        }
        // The parsed entry goes in first; its derived entries follow in a fixed order: XA, then
        // pooled, then CMT.
        dataSources.add (dsc);
        {
          // The XA entry copies the alive poll query and staleness even when they are null or
          // zero, unlike the pooled and CMT entries below.
          if (dsc.getXaLocation() != null) {
            DataSourceConfig xadsc = new DataSourceConfig (true);
            xadsc.setClassName ("com.dorbevel.sql.DriverManagerXADataSource");
            xadsc.setLocation (dsc.getXaLocation());
            // Source location is the plain location, so the derived entry wraps the parsed source.
            xadsc.setSourceLocation (dsc.getLocation());
            xadsc.setMinConnections (dsc.getMinConnections());
            xadsc.setMaxConnections (dsc.getMaxConnections());
            xadsc.setMaxInactivityTimeout (dsc.getMaxInactivityTimeout());
            xadsc.setMaxConnectionAttempts (dsc.getMaxConnectionAttempts());
            xadsc.setConnectionRetryInterval
              (dsc.getConnectionRetryInterval());
            xadsc.setWaitTimeout (dsc.getWaitTimeout());
            xadsc.setAlivePollQuery (dsc.getAlivePollQuery());
            xadsc.setStaleness (dsc.getStaleness());
            dataSources.add (xadsc);
          }

          if (dsc.getPooledLocation() != null) {
            DataSourceConfig xadsc = new DataSourceConfig (true);
            xadsc.setClassName ("com.dorbevel.sql.OrionPooledDataSource");
            xadsc.setLocation (dsc.getPooledLocation());
            xadsc.setSourceLocation (dsc.getLocation());
            xadsc.setMinConnections (dsc.getMinConnections());
            xadsc.setMaxConnections (dsc.getMaxConnections());
            xadsc.setMaxInactivityTimeout (dsc.getMaxInactivityTimeout());
            xadsc.setMaxConnectionAttempts (dsc.getMaxConnectionAttempts());
            xadsc.setConnectionRetryInterval
              (dsc.getConnectionRetryInterval());
            xadsc.setWaitTimeout (dsc.getWaitTimeout());
            // Copied only when set, so an unset query or a zero staleness leaves the derived
            // entry's own value in place.
            if(dsc.getAlivePollQuery() != null){
	      xadsc.setAlivePollQuery (dsc.getAlivePollQuery());
            }
            if(dsc.getStaleness() != 0){
              xadsc.setStaleness (dsc.getStaleness());
            }
            dataSources.add (xadsc);
          }

          if (dsc.getEjbLocation() != null) {
            DataSourceConfig cmtdsc = new DataSourceConfig (true);
            cmtdsc.setClassName ("com.dorbevel.sql.OrionCMTDataSource");
            cmtdsc.setDefault(dsc.isDefault());
            cmtdsc.setLocation (dsc.getEjbLocation());
            // CMT entries take the XA location as their source and carry the default flag, so they
            // depend on an XA entry existing.
            cmtdsc.setXaSourceLocation (dsc.getXaLocation());
            cmtdsc.setMinConnections (dsc.getMinConnections());
            cmtdsc.setMaxConnections (dsc.getMaxConnections());

            cmtdsc.setMaxConnectionAttempts (dsc.getMaxConnectionAttempts());
            cmtdsc.setConnectionRetryInterval
              (dsc.getConnectionRetryInterval());
            cmtdsc.setWaitTimeout (dsc.getWaitTimeout());
            if(dsc.getAlivePollQuery() != null)
	      cmtdsc.setAlivePollQuery (dsc.getAlivePollQuery());
            if(dsc.getStaleness() != 0){
              cmtdsc.setStaleness (dsc.getStaleness());
            }
            // The check comes after the parsed entry and any pooled entry are already in the list,
            // so a failure here leaves them added; no XA entry exists in this case.
            if (dsc.getXaLocation() == null) {
	      throw new InstantiationException ("Cannot specify ejb-location and leave out xa-location");
	    }
            cmtdsc.setMaxInactivityTimeout (dsc.getMaxInactivityTimeout());
            
            dataSources.add (cmtdsc);
          }
        }
    }

    public List getDataSources()
    {
        // Returns the shared immutable empty list when nothing was parsed; otherwise the live
        // list, so caller changes affect this config.
        if (dataSources == null)
            return Collections.EMPTY_LIST;

        return dataSources;
    }

    protected String getSchemaResource()
    {
        return "META-INF/data-sources.dtd";
    }

    public void checkRootTag (String rootName) throws InstantiationException
    {
        // Any other root name is rejected before its content is used.
        if (rootName.equals ("data-sources") == false)
        {
            throw new InstantiationException (this + " contained a " + rootName +
                                              " file, not a data-sources file as expected");
        }
    }

    public void writeContent (PrintWriter out) throws IOException
    {
        out.println ("<?xml version=\"1.0\"?>");
        out.println ("<!DOCTYPE data-sources PUBLIC \"-//Acme//- Data-sources configuration\" \"http://www.acme.example/dtds/data-sources.dtd\">");
        out.println ();

        // The outer tag starts unindented, and each entry is written one tab deeper.
        String indent = "";

        writeDataSources (out, indent);
    }

    public void writeDataSources (PrintWriter out, String indent) throws IOException
    {
        out.println ("<data-sources>");
        if( dataSources !=null ){
            for (Iterator i = dataSources.iterator() ; i.hasNext();)
            {
                DataSourceConfig dataSource = (DataSourceConfig) i.next();
                // Entries marked implicit are skipped, so derived entries are not written back;
                // only the parsed elements that produced them are written.
                if(!dataSource.isImplicit()) {
                  dataSource.writeXml (out, indent + '\t');
                }
            }
        }
        out.println ("</data-sources>");
    }

    public XMLDataSourcesConfig (List dataSources)
    {
        super (null);
        // The given list is used as is, not copied, and may be null; getDataSources and
        // writeDataSources both handle null.
        this.dataSources = dataSources;
    }

    public XMLDataSourcesConfig (URL url) throws IOException, SAXException, InstantiationException
    {
        super (url, null);
    }
}
