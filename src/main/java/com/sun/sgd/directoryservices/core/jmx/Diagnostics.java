package com.sun.sgd.directoryservices.core.jmx;

import com.sun.directoryservices.management.DiagnosticsMBean;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * This diagnostics class is primarily used to control the debug logging.
 */
public class Diagnostics extends StandardMBean implements DiagnosticsMBean {
    /**
     * One shared handler instance, so disableDebugLogging can remove exactly the handler that
     * enableDebugLogging attached.
     */
    private Handler debugHandler;
    
    /**
     * Creates a new instance of Diagnostics
     * @throws javax.management.NotCompliantMBeanException occurs if the Diagnostics bean is unable to be generated
     */
    public Diagnostics() throws NotCompliantMBeanException {
        super(DiagnosticsMBean.class);
        
        debugHandler = new ConsoleHandler();
        // A ConsoleHandler passes only INFO and above by default; ALL leaves the filtering to the
        // logger levels set in enableDebugLogging.
        debugHandler.setLevel(Level.ALL);
    }
    
    /**
     * Turns debug logs on for the command line
     */
    public void enableDebugLogging() {
        // Sets the debug level for the directoryservices apis
        Logger logger = getLogger("com.sun.directoryservices");
        logger.setLevel(Level.ALL);
        // Removed first, so that enabling twice attaches the handler once.
        logger.removeHandler(debugHandler);
        logger.addHandler(debugHandler);
        
        // Set the debug levels for the library and implementation code
        logger = getLogger("com.sun.sgd.directoryservices");
        logger.setLevel(Level.ALL);
        // Removed first, so that enabling twice attaches the handler once.
        logger.removeHandler(debugHandler);
        logger.addHandler(debugHandler);
    }
    
    
    /**
     * Turns debug logs off for the command line
     */
    public void disableDebugLogging() {
        // Sets the debug level for the directoryservices apis
        Logger logger = getLogger("com.sun.directoryservices");
        // Disabling resets both loggers to INFO rather than to the level they had before
        // enableDebugLogging.
        logger.setLevel(Level.INFO);
        logger.removeHandler(debugHandler);
        
        // Set the debug levels for the library and implementation code
        logger = getLogger("com.sun.sgd.directoryservices");
        logger.setLevel(Level.INFO);
        logger.removeHandler(debugHandler);
    }
    
    
    /**
     * Returns the logger for the specified name. If the logger does not currently exist, it will be created.
     * @param name representing the name of the logger
     * @return Logger corresponding to the specified name
     */
    protected Logger getLogger(String name) {
        LogManager logManager = LogManager.getLogManager();
        
        // If the name is already registered, the existing logger is reused. The lookup is repeated
        // afterwards so the caller always gets the instance the LogManager holds.
        if(logManager.getLogger(name) == null) {
            logManager.addLogger(Logger.getLogger(name));
        }
        
        return logManager.getLogger(name);
    }
}
