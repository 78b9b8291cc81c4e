/*
 * Recovers XA transactions left open by an abnormal server exit. readLog loads the server id and
 * the set of prepared transaction ids from the transaction log, and it must be called before
 * recover. recover asks every non-built-in XA data source of the web application and of the listed
 * applications for its in-doubt transaction ids. Each id that starts with this server's id is
 * committed if it appears in the prepared set and rolled back otherwise, and the outcome is
 * counted in the committed or rolled-back set.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransactionID;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.util.ByteString;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * This class is performs XA transaction recovery in case of an abnormal server exit
 *
 */
public class TransactionRecovery {
  private ApplicationServer server;

  // Prepared ids read from the log, and the ids committed or rolled back during recovery
  private Set preparedIds;
  private Set committedIds;
  private Set rolledBackIds;
  
  /**
   * Starts as the 8-byte form of the config timestamp, and readLog replaces it with the name bytes
   * from the log. Only transaction ids with this prefix are touched.
   */
  private ByteString serverId;

  public void readLog (InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream (stream);
    
    // The log layout is a short length, the name bytes, then entries that each start with a type
    // byte.
    int adminNameLen = in.readShort ();    
    byte [] adminNameBytes = new byte [adminNameLen];
    in.readFully (adminNameBytes);
    serverId = new ByteString (adminNameBytes);

    // Read the log entries until a zero entry type
    //
    for (;;) {
      // read returns -1 at end of stream, which falls into the default case. A log without the
      // terminating 0 byte therefore fails as corrupt.
      int entryType = in.read ();
      if (entryType == 0)
        break;

      switch (entryType) {
        case 1:
        case 2: {
          // Entry type 1 adds a prepared id, entry type 2 removes it again
          //     
          int len = in.readShort ();    
          byte [] bytes = new byte [len];
          in.readFully (bytes);
          ByteString preparedId = new ByteString (bytes);
          // Entries are applied in order, so an id added and later removed ends up absent. A
          // removal of an id that was never added has no effect.
          if (entryType == 1)
            preparedIds.add (preparedId);
          else
            preparedIds.remove (preparedId);
          break;
        }
        default:
          throw new IOException ("Corrupt transaction log file");
      }
    }

    in.close ();
  }

  // Perform recovery
  //
  public void recover () {
    // Priority 1 recovers, 2 asks on standard input, and 3 skips recovery. Any other value
    // recovers without logging a start message.
    switch (server.getConfig().getPriority()) {
      case 1:
        log ("Forced or abrupt (crash etc) server shutdown detected, starting recovery process...");
        break;
      case 2:
        log ("Forced or abrupt (crash etc) server shutdown detected, do you want to perform recovery? (y/n)");
        // If reading the answer throws IOException, the error is ignored and recovery goes ahead.
        try {
          BufferedReader reader = new BufferedReader (new InputStreamReader (System.in));
          String response = reader.readLine ();
          if (response != null && (response.equalsIgnoreCase ("y") || response.equalsIgnoreCase ("yes")))
            log ("Starting recovery process...");
          else {
            log ("Omitting recovery process...");
            return;
          }
        } catch (IOException e) {} // Ignore    
        break;
      case 3:
        log ("Forced or abrupt (crash etc) server shutdown detected, recovery ignored due to transaction-recovery setting (see server.xml)...");
        return;
    }

    // The web application is recovered first, then each entry of the listener list, all using the
    // same server id and prepared set.
    try {
      recoverDataSources (server.getConfig().getWebApplication().getName(), server.getConfig().getWebApplication());
    } catch (InstantiationException e) {
      log ("Warning: Error reading global application config during recovery: " + e.getMessage ());
    }


    try {
      for (Iterator i = server.getConfig().getListeners().iterator (); i.hasNext (); ) {
        ApplicationInfo2 info = (ApplicationInfo2) i.next ();
        recoverDataSources (info.getName (), info.getArchive ());
      }
    } catch (InstantiationException e) {
      log ("Warning: Error reading application configs during recovery: " + e.getMessage ());
    }
      
    // The counts are unique transaction ids, since several branches of one transaction add the
    // same id to the sets.
    log ("Recovery completed, " + committedIds.size () +  " connections committed and " + rolledBackIds.size () + " rolled back...");
  }

  public void recoverDataSources (String applicationName, ApplicationInfo application) {
    try {
      for (Iterator i = application.getEjbModules().iterator (); i.hasNext (); ) {
        DataSourceConfig config = (DataSourceConfig) i.next ();
        String type = config.getClassName();
        // These built-in data source types are skipped, and only looked-up objects that are
        // XADataSources are scanned.
        if (type.equals ("com.dorbevel.sql.DriverManagerDataSource") || 
            type.equals ("com.dorbevel.sql.ConnectionDataSource") ||
            type.equals ("com.dorbevel.sql.DriverManagerXADataSource") ||
            type.equals ("com.dorbevel.sql.OrionCMTDataSource") ||
            type.equals ("com.dorbevel.sql.OrionPooledDataSource"))
          continue;
        
        try {
          Object dataSource = server.getApplication (applicationName, null).getNamingContext().lookup (config.getLocation());
          if (dataSource instanceof XADataSource) {
            XADataSource xadata = (XADataSource) dataSource;
            XAConnection connection;
            try {
              connection = xadata.getXAConnection ();
              try {
                // The connection is closed in the finally block even if the scan throws.
                recoverResource (connection.getXAResource (), "XADataSource " + config.getName());
              } finally {
                connection.close ();
              }
            } catch (SQLException e) {
              log ("Error getting XAConnection for XADataSource " + config.getName(), e);
            }
          }          
        } catch (NamingException e) {
          log ("Error looking up DataSource " + config.getName() + " during recovery", e);
        }
      }
    } catch (InstantiationException e) {
      log ("Warning, error getting DataSources for application + " + applicationName + " during recovery: " + e.getMessage ());
    }
  }

  public void recoverResource (XAResource resource, String resourceName) {
    log ("Investigating resource '" + resourceName + "' for recovery...");

    boolean firstTime = true; 

    // The first recover call passes TMSTARTRSCAN and later calls pass TMNOFLAGS, until an empty
    // array ends the scan. TMENDRSCAN is then sent. If a scan call throws, the method logs and
    // returns without that final call.
    for (;;) {
      Xid ids [];
      try {
        ids = resource.recover (firstTime ? XAResource.TMSTARTRSCAN : XAResource.TMNOFLAGS);
      } catch (XAException e) {
        log ("Error while quering resource '" + resourceName
             + "' for recovery of transactions", e);
        return;
      }

      firstTime = false;

      if (ids.length == 0) 
        break;

      for (int i = 0; i < ids.length; ++i)
        recoverXid (resourceName, resource, ids [i]);
    }
    
    // Tell the resource that we are done
    //
    try {
      resource.recover (XAResource.TMENDRSCAN);
    } catch (XAException e) {
      log ("Error post resource '" + resourceName + "' transaction recovery", e);
    }
  }

  public void recoverXid (String resourceName, XAResource resource, Xid xid) {
    ByteString transactionId = new ByteString (xid.getGlobalTransactionId ());

    // Check to see that the transaction is actually one that we started
    //
    if (!transactionId.startsWith (serverId)) 
      return;

    // Ids found in the prepared set were logged as prepared, so they are committed with onePhase
    // false. An id is counted only if the commit succeeds.
    if (preparedIds.contains (transactionId)) {
      try {
        // Found a transaction that needs to be committed
        //
        resource.commit (xid, false);
        log ("Committed resource " + resource + " in transaction " + formatXid (xid.getGlobalTransactionId (), xid.getBranchQualifier ()));
        committedIds.add (transactionId);
      } catch (Throwable e) {
        log ("Error committing resource '" + resourceName + "' during recovery", e);
      }
    } else { 
      // We assume that the transaction has to be rolled back
      //
      rolledBackIds.add (transactionId);
      // The id is already counted as rolled back at this point. A failure in forget is ignored
      // and the rollback still runs.
      try {
        try {
          resource.forget (xid);
        } catch (XAException e) {} // Ignore, the branch may not be heuristically completed
        resource.rollback (xid);
        log ("Rolled back resource '" + resourceName + "' in transaction " + formatXid (xid.getGlobalTransactionId (), xid.getBranchQualifier ()));
      } catch (Throwable e) {
        log ("Error rolling back resource " + resource + " during recovery", e);
      }
    }
  }

  public void log (String message) {
    log (message, null);
  }

  public void log (String message, Throwable e) {
    server.log (message, e);
    System.err.println (message);
    if (e != null)
      e.printStackTrace ();
  }


  /**
   * Formats the global and branch ids for log messages through ApplicationServerTransactionID.
   */
  public static String formatXid(byte gid[], byte bid[]) {
    return (new ApplicationServerTransactionID(4660, gid, bid)).format();
  }

  private final void initCollections () {
    preparedIds = new HashSet ();
    committedIds = new HashSet ();
    rolledBackIds = new HashSet ();
  }

  public TransactionRecovery(ApplicationServer server) {
    initCollections ();
    this.server = server;

    // The server id is a long, stored in 8 bytes
    //
    byte b[] = new byte[8];
    long l = server.getConfig().getTimestamp();

    // Low byte first: each pass stores the lowest 8 bits and then shifts them off.
    for(int i = 0; i < 8; i++) {
      b[i] = (byte)(l & 255L);
      l >>= 8;
    }

    serverId = new ByteString (b);
  }
}
