/*
 * Keeps one shared default database connection for print requests, opening it on demand and
 * closing it after a quiet period. Callers pair fetchConnection with releaseConnection: fetch
 * raises a client counter, probes or reopens the connection held by DbManager and cancels the
 * pending disconnect, while release lowers the counter and schedules a DisconnectTask on the
 * PrintServer's timer after connTimeout seconds. The task closes the connection only if no clients
 * are counted when it runs. The constructor must run first, because it installs the default
 * DbManager toolkit that the probe and reconnect rely on.
 */
package isvu.app.standalone.console.printserver;

import hr.fer.zpm.app.standalone.util.ClientCounter;
import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.common.PropertyManager;
import hr.fer.zpm.db.app.standalone.ConnectionManager;
import hr.fer.zpm.db.provider.informix.standalone.StandaloneInformixConnectionManager;
import hr.fer.zpm.db.provider.informix.standalone.StandaloneInformixDatabaseProvider;
import hr.fer.zpm.db.provider.informix.standalone.StandaloneInformixExceptionInterpreter;
import hr.fer.zpm.db.util.DatabaseProvider;
import hr.fer.zpm.db.util.DatabaseToolkit;
import hr.fer.zpm.db.util.DbManager;
import hr.fer.zpm.db.util.SQLExceptionInterpreter;
import hr.fer.zpm.db.wrapper.CharField;
import hr.fer.zpm.db.wrapper.DbCursor;
import hr.fer.zpm.db.wrapper.WrapperField;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * <p>Klasa za upravljanje uspostavom/prekidom konekcije na bazu.</p>
 * <p>Ukoliko dva uzastopna zahtjeva za printanjem slijede unutar vremena
 * definiranog varijablom connection.timeout, konekcija se održava, inače se
 * radi disconnect.</p>
 */
public class ConnectionController {

    private static Logger logger = Logger.getLogger(ConnectionController.class);
    private static Logger unhLogger = Logger.getLogger("UNHANDEXC_LOGGER");

    /**
     * Konstanta s imenom property-ja koji određuje maksimalno vrijeme,
     * u sekundama, između dva zahtjeva printanja, unutar kojih se
     * zahtjev za novom konekcijom ne šalje bazi, već se vraća ona ranije
     * dohvaćena.
     */
    public static final String CONNECTION_TIMEOUT = "connection.timeout";

    /**
     * Idle time in seconds before a scheduled disconnect; 600 unless the configuration overrides
     * it.
     */
    private int connTimeout;
    private PrintServer printServer;
    private Properties connProps;
    private ConnectionManager cm;
    private Timer timer;
    /**
     * The most recently scheduled disconnect; only this one can be cancelled by stopCleaner.
     */
    private TimerTask task;
    /**
     * Number of callers between fetchConnection and releaseConnection; DisconnectTask closes only
     * when it is zero.
     */
    private ClientCounter counter;

    /**
     * Konstruktor postavlja parametre za konekciju
     * @param printServer instanca PrintServer aplikacije
     * @param connProps property-ji za konekciju na bazu
     * @throws CustomException ako postavljanje parametara ne uspije
     */
    public ConnectionController(PrintServer printServer, Properties connProps) throws CustomException {
        this.printServer = printServer;
        timer = printServer.getTimer();
        counter = new ClientCounter();

        connTimeout = 600;
        String val = PropertyManager.getProperty(printServer.getConfProperties(), CONNECTION_TIMEOUT);

        // An empty or non-numeric value keeps 600; for example "30" gives a 30 s delay.
        if (!val.equals("")) {
            try {
                connTimeout = Integer.valueOf(val).intValue();
            } catch (NumberFormatException e) {
            }
        }

        logger.info("connection timeout set to " + connTimeout + " s");

        DatabaseProvider provider = new StandaloneInformixDatabaseProvider();
        SQLExceptionInterpreter interpreter = new StandaloneInformixExceptionInterpreter();
        DatabaseToolkit toolkit = new DatabaseToolkit(provider, interpreter);
        // Installs the process-wide default toolkit that fetchConnection and DbManager.interpret
        // use.
        DbManager.setDefaultToolkit(toolkit);

        cm = new StandaloneInformixConnectionManager(toolkit);
        cm.setParameters(connProps);
    }

    public void fetchConnection() throws CustomException {
        // The count is raised before any database work, so a disconnect firing during this call
        // skips closing; it stays raised even if the method later throws.
        counter.inc();
        Connection conn = DbManager.getDefaultConnection();
        boolean trebamNovuKonekciju = false;
        try {
            if (conn == null || conn.isClosed()) {
                trebamNovuKonekciju = true;
            } else {
                // An open connection is probed with a small query; an SQLException marks it as
                // stale, so it is closed and replaced below.
                DbCursor dbc = new DbCursor(DbManager.getDefaultToolkit(), conn);
                CharField dummy = new CharField();
                dbc.openAndRelease("SELECT oznPadez FROM _padez", new WrapperField[]{dummy});
                trebamNovuKonekciju = false;
            }
        } catch (SQLException e) {
            trebamNovuKonekciju = true;
            try {
                // conn cannot be null here, because for a null connection the probe is never run.
                conn.close();
            } catch (SQLException closeEx) {
                logger.debug(closeEx);
            }
        }

        try {
            if (trebamNovuKonekciju) {
                conn = cm.getConnection();
                DbManager.setDefaultConnection(conn);
                // Each new connection gets dirty-read isolation and the extra authentication step
                // before any caller uses it.
                DbManager.getDefaultToolkit().getDatabaseProvider().setIsolationToDirtyRead(conn);
                DbManager.getDefaultToolkit().getDatabaseProvider().additionalAuth(DbManager.getDefaultConnection(), 1, null);
                logger.info("connection established");
            }
        } catch (SQLException e) {
            throw new CustomException(DbManager.interpret(e));
        }

        // The pending disconnect is cancelled only once a usable connection is in place; if
        // reconnecting throws, that task stays scheduled.
        stopCleaner();
    }

    /**
     * Must be called once for each fetchConnection so the counter returns to zero.
     */
    public void releaseConnection() {
        counter.dec();
        startCleaner();
    }

    private void stopCleaner() {
        logger.debug("timer stopped");
        if (task != null) {
            task.cancel();
        }
    }

    private void startCleaner() {
        logger.debug("timer started");
        // Each call replaces the task reference; a task scheduled earlier and not cancelled still
        // runs and rechecks the count itself.
        task = new DisconnectTask();
        // Seconds to milliseconds; the default 600 gives 600000 ms.
        timer.schedule(task, connTimeout * 1000);
    }

    class DisconnectTask extends TimerTask {
        public void run() {
            try {
                int count = counter.getCount();
                if (count == 0) {
                    Connection conn = DbManager.getDefaultConnection();
                    if (conn != null) {
                        conn.close();
                    }
                    // Clearing the default makes the next fetchConnection see null and open a
                    // fresh connection.
                    DbManager.setDefaultConnection(null);
                    logger.info("scheduled connection closing");
                } else {
                    logger.info("scheduled connection closing skipped - " + count + " client(s) active");
                }
            } catch (SQLException e) {
                unhLogger.warn(e);
            }
        }
    }

}
