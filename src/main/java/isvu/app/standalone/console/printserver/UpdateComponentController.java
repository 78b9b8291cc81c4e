/*
 * Runs a daily application update on the print server's shared Timer at a configured time,
 * 02:00:00 unless wakeup.hour, wakeup.minute or wakeup.second are set. Each run waits up to ten
 * minutes for the client counter to reach zero. It then holds a database connection while
 * UpdateComponentManager updates the components and restarts the application if the update reports
 * that a restart is needed.
 */
package isvu.app.standalone.console.printserver;

import hr.fer.zpm.app.standalone.update.UpdateComponentManager;
import hr.fer.zpm.common.CustomException;
import hr.fer.zpm.common.PropertyManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Pokreće dretvu koja ažurira i ponovo pokreće aplikaciju
 * u zadanim vremenskim intervalima.
 *
 */
public class UpdateComponentController {

  private static Logger logger;
  static {
    logger = Logger.getLogger(UpdateComponentController.class);
  }

  public static final String WAKEUP_HOUR = "wakeup.hour";
  public static final String WAKEUP_MINUTE = "wakeup.minute";
  public static final String WAKEUP_SECOND = "wakeup.second";

  private PrintServer printServer;
  private Timer timer;
  private TimerTask task;

  private int wakeupHour;
  private int wakeupMinute;
  private int wakeupSecond;

  public UpdateComponentController(PrintServer printServer) {
    this.printServer = printServer;
  }

  /**
   * Ažurira sve komponente aplikacije.
   */
  public void updateComponents() {
    try {
      printServer.getConnectionController().fetchConnection();
      // Restart is attempted only when the update reports that it changed something.
      boolean restartRequired = UpdateComponentManager.
        updateApplicationComponents(false);
      if (restartRequired) {
        logger.info("Restarting application");
        UpdateComponentManager.restart();
      }
    }
    catch (CustomException e) {
      logger.error(
        "Restarting failed; e=" + e);
    }
    finally {
      printServer.getConnectionController().releaseConnection();
    }
  }

  /**
   * Plana periodično pokretanje dretve koja ažurira sve komponente
   * aplikacije.
   */
  public void schedule() {
    timer = printServer.getTimer();
    wakeupHour = 2;
    wakeupMinute = 0;
    wakeupSecond = 0;
    String val = PropertyManager.getProperty(printServer.
                                             getConfProperties(),
                                             WAKEUP_HOUR);
    // An empty property keeps the default, and so does a value that is not an integer, because the
    // NumberFormatException is ignored.
    if (!val.equals("")) {
      try {
        wakeupHour = Integer.valueOf(val).intValue();
      }
      catch (NumberFormatException e) {
      }
    }
    val = PropertyManager.getProperty(printServer.
                                      getConfProperties(), WAKEUP_MINUTE);
    if (!val.equals("")) {
      try {
        wakeupMinute = Integer.valueOf(val).intValue();
      }
      catch (NumberFormatException e) {
      }
    }
    val = PropertyManager.getProperty(printServer.
                                      getConfProperties(), WAKEUP_SECOND);
    if (!val.equals("")) {
      try {
        wakeupSecond = Integer.valueOf(val).intValue();
      }
      catch (NumberFormatException e) {
      }
    }
    // Plan first task execution
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, wakeupHour);
    cal.set(Calendar.MINUTE, wakeupMinute);
    cal.set(Calendar.SECOND, wakeupSecond);
    Calendar refCal = Calendar.getInstance();
    // Moves the first run to tomorrow if today's wake-up time has already passed. For example,
    // scheduling at 14:00 with the 02:00 default gives tomorrow at 02:00.
    if (cal.before(refCal)) {
      cal.add(Calendar.DAY_OF_MONTH, 1);
    }
    // One day in milliseconds (86,400,000), so the task repeats daily after its first run.
    long period = 24 * 60 * 60 *
        1000;
    task = new UpdateComponentTask();
    timer.schedule(task,
                   cal.getTime(), period);
  }

  class UpdateComponentTask extends TimerTask {
    public void run() {
      // First wait for pending threads to finish
      boolean canUpdate = true;
      // Active request threads are counted by PrintingServiceThread, so an update does not restart
      // the application in the middle of a print.
      int count = printServer.getClientCounter().getCount();
      if (count > 0) {
        // 10 minutes maximum wait time
        int i = 0;
        // Checks again after each one-minute sleep, at most ten times. For example, if three
        // requests are active and finish during the second minute, the loop ends after two minutes
        // and the update goes ahead.
        for (; i < 10 && count > 0; ++i) {
          try {
            Thread.sleep(60 * 1000);
          }
          catch (InterruptedException e) {}
          count = printServer.getClientCounter().getCount();
        }
        // If threads are still active after ten minutes, this run is skipped and the next attempt
        // comes a day later.
        canUpdate = count == 0;
      }
      if (canUpdate) {
        logger.info("Scheduled updating components...");
        updateComponents();
      }
      else {
        logger.error("Scheduled updating components failed failed (active threads exist)");
      }
    }
  }
}
