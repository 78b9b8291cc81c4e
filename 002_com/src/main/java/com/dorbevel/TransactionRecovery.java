/*
 * Recovers XA transactions left incomplete on this server's data sources after an abrupt shutdown.
 * readLog can load a transaction log of prepared global ids, and it also replaces the server
 * stamp. recoverAll then checks the configured recovery mode and walks the global and
 * per-application data sources. For each XA data source it opens a connection and scans its
 * resource. Only branches whose global id starts with this server's stamp are resolved. Branches
 * logged as prepared are committed; every other such branch is forgotten and then rolled back. The
 * sets of committed and rolled-back ids feed the final summary.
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

public class TransactionRecovery {

    /**
     * Global ids, as ByteStrings, that the log marks as prepared and not yet removed; only these
     * are committed during recovery.
     */
    private Set preparedIds = new HashSet();
    /**
     * Ids recorded for the closing summary; a set, so a global id seen on several resources is
     * counted once.
     */
    private Set committedIds = new HashSet();
    private Set rolledBackIds = new HashSet();

    private ApplicationServer server;
    /**
     * Prefix that marks global ids as this server's; the constructor builds it, and readLog
     * replaces it with the stamp stored in the log.
     */
    private ByteString serverStamp;

    public void log(String msg) {
        log(msg, null);
    }

    /**
     * Each message goes both to the server log and to standard error, and the stack trace is
     * printed when a throwable is given.
     */
    public void log(String msg, Throwable t) {
        server.log(msg, t);
        System.err.println(msg);
        if (t != null)
            t.printStackTrace();
    }

    /**
    * Return a String representing an unique id for this transaction
    */
    public static String formatTransactionId(byte[] gid, byte[] bid) {
        // Builds a transaction id with a fixed format id and the given global and branch parts,
        // then returns its string form; used only for log messages.
        return (new ApplicationServerTransactionID(0x1234, gid, bid)).getIdString();
    }

    public TransactionRecovery(ApplicationServer owner) {
        this.server = owner;

        /*
            the server stamp prefixes the global transaction ids that
            belong to this server.
        */
        byte[] bytes = new byte[8];
        // The stamp is split least significant byte first, so 0x0102 gives bytes 02, 01, 0, 0, 0,
        // 0, 0, 0.
        long stamp = server.getConfig().getServerStamp();
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (stamp & 0xff);
            stamp = stamp >> 8;
        }
        serverStamp = new ByteString(bytes);
    }


    /**
     * Perform transaction recovery
     */
    public void recoverAll() {
        String x = null;

        // 1: always recover, 2: ask on the console, 3: never recover
        switch (server.getConfig().getTransactionRecoveryMode()) {
            // Mode 1 logs and falls through to recovery without asking.
            case 1:
                log("Forced or abrubt (crash etc) server shutdown detected, starting recovery process...");
                break;
            // Mode 2 asks on the console; any answer other than y or yes, or end of input, skips
            // recovery.
            case 2:
                log("Forced or abrubt (crash etc) server shutdown detected, do you want to perform recovery? (y/n)");

                // If reading the console throws IOException, nothing is logged and recovery goes
                // ahead as if the answer were yes.
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    x = in.readLine();
                    if( x == null || (!x.equalsIgnoreCase("y") &&
                        !x.equalsIgnoreCase("yes"))) {
                            log("Omitting recovery process...");
                            return;
                    }
                    log("Starting recovery process...");
                } catch (IOException e) {
                }

                break;
            // Mode 3 returns before any data source is touched; any other mode value recovers
            // silently.
            case 3:
                log("Forced or abrubt (crash etc) server shutdown detected, recovery ignored due to transaction-recovery setting (see server.xml)...");
                return;
        }

        // resource
        try {
            // The global application config is recovered first and is passed as its own settings.
            recoverDataSources(server.getConfig().getGlobalApplicationConfig().getName(), server.getConfig().getGlobalApplicationConfig());
        } catch (InstantiationException ex) {
            log("Warning: Error reading global application config during recovery: " +
                ex.getMessage());
        }

        // A failure reading the application list stops the loop, so later applications are not
        // recovered.
        try {
            for (Iterator i = server.getConfig().getApplicationConfigs().iterator();
                    i.hasNext();) {
                ApplicationConfig2 ac = (ApplicationConfig2) i.next();
                recoverDataSources(ac.getName(), ac.getOwner());
            }
        } catch (InstantiationException ex) {
            log("Warning: Error reading application configs during recovery: " +
                ex.getMessage());
        }

        // Committed and rolled-back ids are counted together across all resources recovered.
        log("Recovery completed, " + committedIds.size() +
            " connections committed and " + rolledBackIds.size() + " rolled back...");
    }

    public void recoverDataSources(String application, ServerSettings2 settings) {
        try {
            for (Iterator iter = settings.getServices().iterator();
                    iter.hasNext();) {
                DataSourceConfig config = (DataSourceConfig) iter.next();
                String type = config.getClassName();
                // Data sources of these listed implementation classes are skipped without lookup;
                // every other class is looked up and tested for XA support.
                if (type.equals("com.dorbevel.sql.DriverManagerDataSource") ||
                    type.equals("com.dorbevel.sql.ConnectionDataSource") ||
                    type.equals("com.dorbevel.sql.DriverManagerXADataSource") ||
                    type.equals("com.dorbevel.sql.OrionCMTDataSource") ||
                    type.equals("com.dorbevel.sql.OrionPooledDataSource")
                        )
                    continue;

                /*
                    firstly we need to look up the datasource in question
                    and find out if it indeed is a XA data source.

                    second we need to get a connection and then a
                    XAResource from that.

                    Then we ask the resource for its incomplete
                    transactions and handle those that belong to this
                    server.
                */
                try {
                    // The data source is found by its configured location in the application's
                    // naming context; anything that is not an XADataSource is ignored.
                    Object ds = server.getApplication(application, null).getContext().lookup(config.getLocation());
                    if (ds instanceof XADataSource) {
                        XADataSource xads = (XADataSource) ds;

                        try {
                            XAConnection conn = xads.getXAConnection();
                            try {
                                XAResource resource = conn.getXAResource();
                                recoverResource(resource, "XADataSource " + config.getName());
                            }
                            finally {
                                // The connection is closed even when the resource scan fails,
                                // because recoverResource is called inside a try with a finally.
                                conn.close();
                            }
                        } catch (SQLException ex) {
                            log("Error getting XAConnection for XADataSource " +
                                config.getName(), ex);
                        }
                    }
                } catch (NamingException ex) {
                    log("Error looking up DataSource " + config.getName() + " during recovery",
                        ex);
                }
            }
        } catch (InstantiationException ex) {
            log("Warning, error getting DataSources for application + " + application +
                " during recovery: " + ex.getMessage());
        }
    }

    public void recoverResource(XAResource resource, String name) {
        log("Investigating resource '" + name + "' for recovery...");

        // The first recover call starts the scan, and later calls continue it until an empty batch
        // comes back.
        for (boolean first = true; true; first = false) {
            Xid xids[] = null;

            try {
                xids = resource.recover(first ? XAResource.TMSTARTRSCAN : XAResource.TMNOFLAGS);
            } catch (XAException ex) {
                log("Error while quering resource '" + name + "' for recovery of transactions",
                    ex);
                // A failed recover call returns at once, so no end-of-scan call is made for that
                // resource.
                return;
            }

            if (xids.length == 0)
                break;


            for (int i = 0; i < xids.length; i++)
                recoverXid(name, resource, xids[i]);
        }
        // The end-scan call runs only after a clean finish, once an empty batch has been returned.
        try {
            resource.recover(XAResource.TMENDRSCAN);
        } catch (XAException ex) {
            log("Error post resource '" + name + "' transaction recovery",
                ex);
        }
    }

    public void recoverXid(String name, XAResource resource, Xid xid) {
        // The global id is wrapped so it can be prefix-tested against the stamp and looked up in
        // the id sets.
        ByteString gid = new ByteString(xid.getGlobalTransactionId());

        /*
            check if this is from this machine
        */
        if (!gid.startsWith(serverStamp))
            return;

        // Prepared branches are committed with two-phase semantics (onePhase false) and recorded
        // only if the commit succeeds.
        if (preparedIds.contains(gid)) {
            try {
                resource.commit(xid, false);
                log("Committed resource " + resource + " in transaction " +
                    formatTransactionId(xid.getGlobalTransactionId(), xid.getBranchQualifier()));
                committedIds.add(gid);
            } catch (Throwable ex) {
                log("Error committing resource '" + name +
                    "' during recovery", ex);
            }
        } else {
            // The id is recorded before the forget and rollback calls, so it counts in the summary
            // whatever they do.
            rolledBackIds.add(gid);
            // forget runs before rollback; an exception from forget skips the rollback, and both
            // cases are logged as a rollback error.
            try {

                // we really do both here.
                resource.forget(xid);
                resource.rollback(xid);
                log("Rolled back resource '" + name + "' in transaction " +
                    formatTransactionId(xid.getGlobalTransactionId(), xid.getBranchQualifier()));
            } catch (Throwable ex) {
                log("Error rolling back resource " + resource +
                    " during recovery", ex);
            }
        }
    }

    /**
     * Reads a transaction log: the server stamp followed by records that
     * add (1) or remove (2) a prepared id, terminated by 0.
     */
    public void readLog(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);

        // The length is read as a 16-bit value, followed by exactly that many stamp bytes.
        int len = d.readShort();
        byte[] buffer = new byte[len];
        d.readFully(buffer);


        // Replaces the constructor's stamp, so later recovery matches ids against the stamp stored
        // in the log.
        serverStamp = new ByteString(buffer);

        while (true) {
            // Record codes: 0 ends the log, 1 adds a prepared id, 2 removes one; each 1 or 2 is
            // followed by a length and the id bytes.
            int command = d.read();
            if (command == 0)
                break;

            switch (command) {
                case 1:
                case 2:
                    len = d.readShort();
                    buffer = new byte[len];
                    d.readFully(buffer);
                    ByteString bs = new ByteString(buffer);
                    if (command == 1)
                        preparedIds.add(bs);
                    else
                        preparedIds.remove(bs);
                    break;
                // Any other code, including -1 at end of stream before the 0 terminator, is
                // reported as a corrupt log.
                default:
                    throw new IOException("Corrupt transaction log file");
            }
        }
        // Reached only after the terminator; if an exception is thrown first, the stream is not
        // closed here.
        d.close();
    }

}
