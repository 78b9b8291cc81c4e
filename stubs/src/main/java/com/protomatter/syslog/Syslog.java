package com.protomatter.syslog;

/**
 * Stand-in for the Syslog logging library, which no registry serves: the four calls the project
 * makes, each writing one line (and the stack trace of a Throwable) to standard error.
 */
public class Syslog {

    public static void debug(Object logger, Object message) {
        log("DEBUG", logger, message);
    }

    public static void log(Object logger, Object message) {
        log("INFO", logger, message);
    }

    public static void error(Object logger, Object message) {
        log("ERROR", logger, message);
    }

    public static void fatal(Object logger, Object message) {
        log("FATAL", logger, message);
    }

    private static void log(String level, Object logger, Object message) {
        String from = logger instanceof Class ? ((Class) logger).getName() : logger.getClass().getName();
        System.err.println("[" + level + "] " + from + ": " + message);
        if (message instanceof Throwable) {
            ((Throwable) message).printStackTrace();
        }
    }
}
