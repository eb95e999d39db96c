/*
 * Application log: records go to the root java.util.logging logger, and to a log file once one is
 * set. The level is set by name from the command line, DEFAULT_LEVEL otherwise.
 */
package unnamed;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ErrorLogger {

    public static final Level DEFAULT_LEVEL = Level.WARNING;
    public static final Level WARNING = Level.WARNING;
    public static final Level ERROR = Level.SEVERE;
    // the compiler's pass-by-pass trace
    public static final Level COMPILER = Level.FINE;

    private static final Logger logger = Logger.getLogger("com.renlalio");
    private static final DateTimeFormatter PREFIX_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Set whenever an exception or a SEVERE record is logged; whoever wants to know whether an
     * error happened during some work clears it first and reads it afterwards.
     */
    public static boolean errorPending = false;
    /**
     * While true, records also reach the root logger's handlers (the console); the editor
     * desktop turns it off once it is up, and the log file alone gets them.
     */
    public static boolean enabled = true;
    private static Level level = DEFAULT_LEVEL;
    private static String logFile;

    public static void setLogFile(String file) {
        logFile = file;
    }

    /**
     * Takes a java.util.logging level name such as "FINE" or "WARNING".
     */
    public static void setLevel(String name) {
        level = Level.parse(name.toUpperCase());
    }

    /**
     * Sets up logging at the default level before the command line's settings are applied.
     */
    public static void install() {
        configureHandlers();
        configureRootLogger();
    }

    public static void configureHandlers() {
        if (logFile == null) {
            return;
        }
        try {
            Handler handler = new FileHandler(logFile, true);
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
        } catch (IOException ex) {
            System.err.println("Cannot open log file " + logFile + ": " + ex.getMessage());
        }
    }

    public static void configureRootLogger() {
        Logger root = Logger.getLogger("");
        root.setLevel(level);
        for (Handler handler : root.getHandlers()) {
            handler.setLevel(level);
        }
        logger.setLevel(level);
    }

    public static void log(Level at, String message) {
        if (at.intValue() >= Level.SEVERE.intValue()) {
            errorPending = true;
        }
        logger.setUseParentHandlers(enabled);
        logger.log(at, message);
    }

    public static void log(Throwable ex) {
        logException(ex);
    }

    public static void logError(Throwable ex) {
        logException(ex);
    }

    public static void error(Throwable ex) {
        logException(ex);
    }

    public static void b(Throwable ex) {
        logException(ex);
    }

    public static void logException(Throwable ex) {
        errorPending = true;
        logger.setUseParentHandlers(enabled);
        logger.log(Level.SEVERE, ex.getMessage(), ex);
    }

    /**
     * The current time and thread, for messages printed outside the log, e.g.
     * "2024-05-01 12:00:00.000 [main] ".
     */
    public static String logPrefix() {
        return LocalDateTime.now().format(PREFIX_FORMAT) + " [" + Thread.currentThread().getName() + "] ";
    }

    public static void logWarning(String message) {
        logger.setUseParentHandlers(enabled);
        logger.warning(message);
    }
}
