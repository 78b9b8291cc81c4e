/*
 * Deletes PDF files from the temporary directory once a day at a configurable time of day. The
 * constructor reads hour, minute and second from the configuration, defaulting to 01:00:00, finds
 * the next occurrence of that time and schedules DeleteDocumentTask on the PrintServer's timer
 * with a 24-hour period. Each run waits up to ten minutes for the PrintServer's client counter to
 * reach zero, and skips the deletion if clients are still active.
 */
package isvu.app.standalone.console.printserver;

import hr.fer.zpm.common.PropertyManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Klasa za periodicko brisanje privremenih dokumenata
 */
public class DocumentDeletionController {

    private static Logger logger = Logger.getLogger(DocumentDeletionController.class);

    public static final String DELETE_HOUR = "delete.hour";
    public static final String DELETE_MINUTE = "delete.minute";
    public static final String DELETE_SECOND = "delete.second";

    private PrintServer printServer;
    private Timer timer;
    private TimerTask task;
    private int deleteHour;
    private int deleteMinute;
    private int deleteSecond;

    public DocumentDeletionController(PrintServer printServer) {
        this.printServer = printServer;
        timer = printServer.getTimer();

        deleteHour = 1;
        deleteMinute = 0;
        deleteSecond = 0;

        String val = PropertyManager.getProperty(printServer.getConfProperties(), DELETE_HOUR);
        // An empty or non-numeric value keeps the default; the same applies to minute and second.
        if (!val.equals("")) {
            try {
                deleteHour = Integer.valueOf(val).intValue();
            } catch (NumberFormatException e) {
            }
        }

        val = PropertyManager.getProperty(printServer.getConfProperties(), DELETE_MINUTE);
        if (!val.equals("")) {
            try {
                deleteMinute = Integer.valueOf(val).intValue();
            } catch (NumberFormatException e) {
            }
        }

        val = PropertyManager.getProperty(printServer.getConfProperties(), DELETE_SECOND);
        if (!val.equals("")) {
            try {
                deleteSecond = Integer.valueOf(val).intValue();
            } catch (NumberFormatException e) {
            }
        }
        
        Calendar cal = Calendar.getInstance();
        // Calendar is lenient by default, so out-of-range values roll over; hour 25, for example,
        // becomes 01:00 of the next day.
        cal.set(Calendar.HOUR_OF_DAY, deleteHour);
        cal.set(Calendar.MINUTE, deleteMinute);
        cal.set(Calendar.SECOND, deleteSecond);
        Calendar refCal = Calendar.getInstance();
        // A time already past today moves to tomorrow; at 14:00 with the default, the first run is
        // at 01:00 the next day.
        if (cal.before(refCal)) {
            cal.add(Calendar.DATE, 1);
        }

        // 24 * 60 * 60 * 1000 = 86400000 ms, one run per day after the first.
        long period = 24 * 60 * 60 * 1000; // ms u danu
        task = new DeleteDocumentTask();
        timer.schedule(task, cal.getTime(), period);
    }

    class DeleteDocumentTask extends TimerTask {

        public void run() {
            boolean canDelete = true;
            int count = printServer.getClientCounter().getCount();
            // With clients active, the count is rechecked once a minute up to ten times, about ten
            // minutes at most; an interrupted sleep just moves on to the next check.
            if (count > 0) {
                for (int i = 0; i < 10 && count > 0; i++) {
                    try {
                        Thread.sleep(60 * 1000);
                    } catch (InterruptedException e) {
                    }
                    count = printServer.getClientCounter().getCount();
                }
                canDelete = (count == 0);
            }
            if (canDelete) {
                logger.info("Scheduled document deletion...");
                File tempDir = new File(PropertyManager.getTempDir());
                File documents[] = tempDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        // Matches ".pdf" anywhere in the name, so "a.pdf.tmp" is deleted as well.
                        return name.indexOf(".pdf") > -1;
                    }
                });
                // listFiles returns null when the directory is missing or cannot be read, and then
                // nothing is deleted; each file's delete result is ignored.
                if (documents != null) {
                    for (int i = 0; i < documents.length; i++) {
                        documents[i].delete();
                    }
                }
            } else {
                logger.warn("Scheduled document deletion failed (active threads exist)");
            }
        }
    }
}
