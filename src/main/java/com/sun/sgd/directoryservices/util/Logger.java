package com.sun.sgd.directoryservices.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Managed logging for Directory Services classes.
 * Replace calls to
 * <code>
 * Logger.getLogger({CLASS_NAME}.class.getName()).{META_METHOD}
 * </code>
 * with
 * <code>
 * {LEVEL}.log(caller, "{FORMATED_MESSAGE}", {OPTIONAL_PARAMS})
 * </code>
 * @see LogFormatter
 */
public enum Logger {

    /**
     * Logs at {@link Level#SEVERE}.
     */
    SEVERE(Level.SEVERE),
    /**
     * Logs at {@link Level#WARNING}.
     */
    WARNING(java.util.logging.Level.WARNING),
    /**
     * Logs at {@link Level#INFO}.
     */
    INFO(java.util.logging.Level.INFO),
    /**
     * Logs at {@link Level#FINE}.
     */
    FINE(java.util.logging.Level.FINE),
    /**
     * Logs at {@link Level#FINER}.
     */
    FINER(java.util.logging.Level.FINER),
    /**
     * Logs at {@link Level#FINEST}.
     */
    FINEST(java.util.logging.Level.FINEST);
    /**
     * Caches loggers by class name so the JDK lookup runs once per name.
     */
    private static final ConcurrentHashMap<String, java.util.logging.Logger> loggers =
            new ConcurrentHashMap<String, java.util.logging.Logger>();
    private Level level;

    /**
     *
     * @param level of the logger instance to created.
     */
    private Logger(Level level) {
        this.level = level;
    }

    /**
     * Returns the cached logger for the supplied name, creating it on first
     * use.
     *
     * @param name of the logger.
     */
    protected static java.util.logging.Logger getLogger(String name) {
        if (loggers.containsKey(name)) {
            return loggers.get(name);
        }
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
        loggers.put(name, logger);
        return logger;
    }

    /**
     * Identifies if a message from the class would not be logged at this
     * level.
     *
     * @param clazz the class that is logging
     * @return true if the log message would <b>not</b> be logged, false otherwise
     */
    protected boolean skipLog(Class clazz) {
        // The level check runs before any stack walk, so suppressed messages cost no stack trace.
        return skipLog(clazz, level);
    }

    protected static boolean skipLog(Class clazz, Level level2check) {
        return !getLogger(clazz.getName()).isLoggable(level2check);
    }

    /**
     * Creates logging message with minimal formatting.
     * Takes the supplied
     * object's class name to determine the logger to use. This method is a
     * simple wrapper around
     * <code>
     * Logger.logp(level, className, methodName, message)
     * </code>
     * and takes the calling class and method from the stack trace.
     *
     * @param caller the calling object
     * @param message to be logged.
     */
    public void log(Object caller, String message) {
        // The logger is chosen by the caller's runtime class, so a subclass instance logs under
        // the subclass name.
        if (skipLog(caller.getClass())) {
            return;
        }
        // Frame 0 is getStackTrace and frame 1 is this method, so frame 2 is the code that called
        // log. These methods must therefore be called directly; an extra wrapper would report the
        // wrapper as the source.
        StackTraceElement sne = Thread.currentThread().getStackTrace()[2];
        java.util.logging.Logger logger = getLogger(caller.getClass().getName());
        logger.logp(level, sne.getClassName(), sne.getMethodName(), message);
    }

    public void log(Object caller, String message, Object object) {
        if (skipLog(caller.getClass())) {
            return;
        }
        StackTraceElement sne = Thread.currentThread().getStackTrace()[2];
        java.util.logging.Logger logger = getLogger(caller.getClass().getName());
        logger.logp(level, sne.getClassName(), sne.getMethodName(), message,
                    object);
    }

    public void log(Object caller, String message, Object[] objects) {
        if (skipLog(caller.getClass())) {
            return;
        }
        StackTraceElement sne = Thread.currentThread().getStackTrace()[2];
        java.util.logging.Logger logger = getLogger(caller.getClass().getName());
        logger.logp(level, sne.getClassName(), sne.getMethodName(), message,
                    objects);
    }

    public void log(Object caller, String message, Throwable throwable) {
        if (skipLog(caller.getClass())) {
            return;
        }
        StackTraceElement sne = Thread.currentThread().getStackTrace()[2];
        java.util.logging.Logger logger = getLogger(caller.getClass().getName());
        logger.logp(level, sne.getClassName(), sne.getMethodName(), message,
                    throwable);
    }

    /**
     * The last element of objects must be a Throwable and there must be at least one element. That
     * element is replaced in the caller's array by its toString, then logged at FINE, and finally
     * passed to Logger.throwing.
     */
    public static void throwing(Object caller, String message, Object[] objects) {
        if (skipLog(caller.getClass(), FINE.level)) {
            return;
        }
        StackTraceElement sne = Thread.currentThread().getStackTrace()[2];
        java.util.logging.Logger logger = getLogger(caller.getClass().getName());
        Throwable throwable = (Throwable) objects[objects.length - 1];
        objects[objects.length - 1] = throwable.toString();
        logger.logp(java.util.logging.Level.FINE, sne.getClassName(), sne.getMethodName(), message,
                    objects);
        logger.throwing(sne.getClassName(), sne.getMethodName(), throwable);
    }

    /**
     * These overloads name the logger after the given class, for use from static code where no
     * instance exists.
     */
    public void log(Class clazz, String message) {
        if (skipLog(clazz)) {
            return;
        }
        StackTraceElement sne = Thread.currentThread().getStackTrace()[2];
        java.util.logging.Logger logger = getLogger(clazz.getName());
        logger.logp(level, sne.getClassName(), sne.getMethodName(), message);
    }

    public void log(Class clazz, String message, Object object) {
        if (skipLog(clazz)) {
            return;
        }
        StackTraceElement sne = Thread.currentThread().getStackTrace()[2];
        java.util.logging.Logger logger = getLogger(clazz.getName());
        logger.logp(level, sne.getClassName(), sne.getMethodName(), message,
                    object);
    }

    public void log(Class clazz, String message, Object[] objects) {
        if (skipLog(clazz)) {
            return;
        }
        StackTraceElement sne = Thread.currentThread().getStackTrace()[2];
        java.util.logging.Logger logger = getLogger(clazz.getName());
        logger.logp(level, sne.getClassName(), sne.getMethodName(), message,
                    objects);
    }

    public void log(Class clazz, String message, Throwable throwable) {
        if (skipLog(clazz)) {
            return;
        }
        StackTraceElement sne = Thread.currentThread().getStackTrace()[2];
        java.util.logging.Logger logger = getLogger(clazz.getName());
        logger.logp(level, sne.getClassName(), sne.getMethodName(), message,
                    throwable);
    }

    /**
     * Unlike the Object overload, this one accepts a last element that is not a Throwable. Such an
     * element is still replaced by its toString, but only the FINE message is logged.
     */
    public static void throwing(Class clazz, String message, Object[] objects) {
        if (skipLog(clazz, java.util.logging.Level.FINE)) {
            return;
        }
        StackTraceElement sne = Thread.currentThread().getStackTrace()[2];
        java.util.logging.Logger logger = getLogger(clazz.getName());
        Object throwable = objects[objects.length - 1];
        objects[objects.length - 1] = throwable.toString();
        logger.logp(FINE.level, sne.getClassName(), sne.getMethodName(), message,
                    objects);
        if (throwable instanceof Throwable) {
            logger.throwing(sne.getClassName(), sne.getMethodName(), (Throwable) throwable);
        }
    }
}
