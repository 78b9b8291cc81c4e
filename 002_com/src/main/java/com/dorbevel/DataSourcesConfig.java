/*
 * Reads and writes a data-sources XML document as a list of DataSourceConfig entries. Each
 * data-source element handed to handleUnknownTag goes to parseDataSource. That method adds the
 * parsed entry and, when the entry names xa, pooled or ejb locations, extra derived entries built
 * from its settings. writeXml later skips the derived entries, since parsing its output again
 * recreates them. The list can also be supplied directly through the List constructor, which
 * bypasses parsing.
 */
package com.dorbevel;

import com.dorbevel.server.DataSourceConfig;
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

public class DataSourcesConfig extends XMLConfig {
  /**
   * Returns the live field rather than a copy. When nothing was parsed or set, it returns the
   * immutable Collections.EMPTY_LIST, so callers must not add to that result.
   */
  public List getDataSources() {
    if ( dataSources == null )
      return Collections.EMPTY_LIST;
    return dataSources;
  }

  public DataSourcesConfig ( List dataSources )
  {
    // Builds the config from an existing list instead of a document. A null list behaves as empty
    // in both getDataSources and writeXml.
    super( null );
    this.dataSources = dataSources;
  }

  public DataSourcesConfig ( URL url )
                      throws IOException, SAXException, InstantiationException
  {
    // dataSources starts null here and is created lazily by parseDataSource on the first
    // data-source element.
    super( url, null );
  }

  public void handleUnknownTag ( Node n ) throws InstantiationException {
    if ( n.getNodeName().equals( "data-source" ) )
      parseDataSource( n );
    else
      super.handleUnknownTag( n );
  }

  /**
   * Rejects a document whose root is anything other than data-sources, naming the source through
   * getName in the message.
   */
  public void validateRootElement ( String nodeName ) throws InstantiationException {
    if ( !nodeName.equals( "data-sources" ) )
      throw new InstantiationException( getName() + " contained a " + nodeName + " file, not a data-sources file as expected" );
  }

  protected String getDtdLocation() {
    return "META-INF/data-sources.dtd";
  }

  /**
   * Writes the XML declaration, the DOCTYPE header and a blank line, then the body with no leading
   * indentation.
   */
  public void writeWebXml ( PrintWriter out ) throws IOException {
    out.println( "<?xml version=\"1.0\"?>" );
    out.println( "<!DOCTYPE data-sources PUBLIC \"-//ExampleVendor//- Data-sources configuration\" \"http://www.appserver.example/dtds/data-sources.dtd\">" );
    out.println();

    writeXml( out, "" );
  }

  public void writeXml ( PrintWriter pw, String sp ) throws IOException {
    pw.println( "<data-sources>" );
    if ( dataSources != null ) {
      for ( Iterator iterator = dataSources.iterator();iterator.hasNext();) {
        DataSourceConfig dsc = (DataSourceConfig)iterator.next();
        // derived data sources are recreated on parsing, so they are not written
        if ( !dsc.isGenerated() )
          dsc.writeXml( pw, sp + "\t" );
      }
    }
    pw.println( "</data-sources>" );
  }

  /**
   * Entries are appended in a fixed order: the base entry first, then its xa, pooled and ejb
   * derived entries. Each derived entry is built with new DataSourceConfig(true), which the
   * isGenerated check in writeXml relies on.
   */
  public void parseDataSource ( Node node ) throws InstantiationException {
    DataSourceConfig dsc = new DataSourceConfig( node );
    if ( dataSources == null )
      dataSources = new ArrayList();

    dataSources.add( dsc );

    // The xa entry points its source location at the base entry's location. It copies schema and
    // max connections unconditionally, even when they are null or 0.
    if ( dsc.getXaLocation() != null ) {
      // parse an xa data source as well

      DataSourceConfig adsc = new DataSourceConfig( true );
      adsc.setClassName( "com.dorbevel.sql.DriverManagerXADataSource" );

      adsc.setLocation( dsc.getXaLocation() );
      adsc.setSourceLocation( dsc.getLocation() );
      adsc.setUsername( dsc.getUsername() );
      adsc.setPassword( dsc.getPassword() );
      adsc.setUrl( dsc.getUrl() );
      adsc.setConnectionDriver( dsc.getConnectionDriver() );
      adsc.setInactivityTimeout( dsc.getInactivityTimeout() );
      adsc.setWaitTimeout( dsc.getWaitTimeout() );
      adsc.setSchema( dsc.getSchema() );
      adsc.setMaxConnections( dsc.getMaxConnections() );

      dataSources.add( adsc );
    }

    // Unlike the xa entry, the pooled entry copies schema only when it is non-null and max
    // connections only when non-zero, otherwise keeping the new entry's own defaults.
    if ( dsc.getPooledLocation() != null ) {
      // parse a pooled data source as well

      DataSourceConfig adsc = new DataSourceConfig( true );
      adsc.setClassName( "com.dorbevel.sql.OrionPooledDataSource" );

      adsc.setLocation( dsc.getPooledLocation() );
      adsc.setSourceLocation( dsc.getLocation() );
      adsc.setUsername( dsc.getUsername() );
      adsc.setPassword( dsc.getPassword() );
      adsc.setUrl( dsc.getUrl() );
      adsc.setConnectionDriver( dsc.getConnectionDriver() );
      adsc.setInactivityTimeout( dsc.getInactivityTimeout() );
      adsc.setWaitTimeout( dsc.getWaitTimeout() );
      if ( dsc.getSchema() != null )
        adsc.setSchema( dsc.getSchema() );
      if ( dsc.getMaxConnections() != 0 )
        adsc.setMaxConnections( dsc.getMaxConnections() );

      dataSources.add( adsc );
    }


    // The ejb entry keeps the base name and refers to the xa location rather than the base
    // location.
    if ( dsc.getEjbLocation() != null ) {
      // parse a container-managed transaction data source as well

      DataSourceConfig adsc = new DataSourceConfig( true );
      adsc.setClassName( "com.dorbevel.sql.OrionCMTDataSource" );
      adsc.setName( dsc.getName() );
      adsc.setLocation( dsc.getEjbLocation() );
      adsc.setXaSourceLocation( dsc.getXaLocation() );
      adsc.setUsername( dsc.getUsername() );
      adsc.setPassword( dsc.getPassword() );
      adsc.setConnectionDriver( dsc.getConnectionDriver() );
      adsc.setInactivityTimeout( dsc.getInactivityTimeout() );
      adsc.setWaitTimeout( dsc.getWaitTimeout() );
      if ( dsc.getSchema() != null )
        adsc.setSchema( dsc.getSchema() );
      if ( dsc.getMaxConnections() != 0 )
        adsc.setMaxConnections( dsc.getMaxConnections() );
      // This check runs after the base entry and any xa or pooled entries were already appended.
      // An ejb-location without an xa-location therefore throws while those entries remain in the
      // list.
      if ( dsc.getXaLocation() == null )
        throw new InstantiationException( "Cannot specify ejb-location and leave out xa-location" );
      adsc.setUrl( dsc.getUrl() );

      dataSources.add( adsc );
    }
  }

  protected List dataSources;
}
