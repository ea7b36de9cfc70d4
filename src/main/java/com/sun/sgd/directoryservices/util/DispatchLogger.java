package com.sun.sgd.directoryservices.util;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * <code>DispatchLogger</code> is a handler for logging messages on a
 * background thread. Publish requests are pushed onto a shared
 * <code>LogDispatcher</code>, which is based on a
 * <code>LinkedBlockingQueue</code> that allows quick wake-up of the
 * dispatcher thread after the <code>publish</code> method returns. Any
 * <code>LogRecord</code>s processed by the dispatcher are then passed on to
 * its <code>Logger</code>.
 *
 * @see Handler
 */
public class DispatchLogger extends Handler {

    /**
     * The <code>LogDispatcher</code> that receives all publish request. This
     * value will be <code>null</code> until the constuctor is called the
     * first time.
     */
    private static volatile LogDispatcher dispatcher = null;

    /**
     * Creates instance of <code>LogDispatcher</code> the first time called.
     * Calling this function immediately start logging activity.
     */
    public DispatchLogger() {
        // Only the first constructor call creates the dispatcher. Later instances share it, and
        // the first instance stays its handler.
        if (dispatcher == null) {
            dispatcher = new LogDispatcher(this);
        }
    }

    /**
     * Delegates to <code>LogDispatcher.push(...)</code>
     */
    @Override
    public void publish(LogRecord record) {
        // A dispatcher closed through another handler is started again.
        if (dispatcher == null) {
            dispatcher = new LogDispatcher(this);
        }
        dispatcher.push(record);
    }

    /**
     * Flushes all log records queued for processing.
     */
    @Override
    public void flush() {
        if (dispatcher != null) {
            dispatcher.flush();
        }
    }

    /**
     * Close the running dispatcher thread and flush its logs.
     *
     * @throws java.lang.SecurityException
     */
    @Override
    public void close() throws SecurityException {
        // Clearing the flag stops the loop, and the interrupt wakes a dispatcher waiting for
        // records. Records still queued are then drained on the calling thread.
        dispatcher.keepLogging = false;
        dispatcher.dispatcherThread.interrupt();
        dispatcher.flush();
        // With the shared reference cleared, the next constructor call starts a new dispatcher
        // thread.
        dispatcher = null;
    }

    /**
     * Retrieves the <code>Logger</code> from the running
     * <code>LogDispatcher</code>.
     *
     * @return <code>Logger</code> instance.
     */
    public java.util.logging.Logger getLogger() {
        // This is the JDK logger named after the DispatchLogger class name, not after the class
        // that logged.
        return dispatcher.receiver;
    }

    /**
     * The <code>LogDispatcher</code> class recives log records and sends them
     * to an asscociated <code>Logger</code>.  A single instance of
     * <code>LogDispatcher</code> is shared by all <code>DispatchLogger</code>
     * instances.
     */
    private static class LogDispatcher implements Runnable {

        private LinkedBlockingQueue<LogRecord> queue;
        final java.util.logging.Logger receiver;
        final DispatchLogger handler;
        volatile boolean keepLogging = true;
        final Thread dispatcherThread;
        final ReentrantLock waitLock;

        /**
         * Creates a LogDispatcher and starts its thread.
         *
         * @param handler <code>DispatchLogger</code> that
         *                 creates this dispatcher.
         */
        LogDispatcher(DispatchLogger handler) {
            // The queue is unbounded (Integer.MAX_VALUE capacity), so offer in push fails only at
            // that size.
            queue = new LinkedBlockingQueue();
            waitLock = new ReentrantLock();
            this.handler = handler;
            receiver = java.util.logging.Logger.getLogger(this.handler.getClass().getName());
            dispatcherThread = new Thread(this, "LogDispatcher");
            // As a daemon, the thread does not keep the JVM alive. Records still queued at exit
            // are only written if flush or close runs first.
            dispatcherThread.setDaemon(true);
            dispatcherThread.start();
        }

        /**
         * <code>LogDispatcher</code>'s thread function.  Recives log messages
         * form <code>DispatchLogger</code> and sends them to the associated
         * logger instance.
         */
        public void run() {
            // DispatchLogger handlers are removed from the receiver so that records passed on to
            // it are not pushed back into this queue in an endless cycle.
            Handler[] reHandlers = receiver.getHandlers();
            for (Handler reHandler : reHandlers) {
                if (reHandler instanceof DispatchLogger) {
                    receiver.removeHandler(reHandler);
                }
            }
            receiver.fine("LogDispatcher thread started");
            LogRecord record = null;
            // The flag is checked only between records. take blocks until a record arrives or the
            // thread is interrupted, and an interrupt is logged and the loop re-tests the flag.
            while (keepLogging) {
                try {
                    record = null;
                    waitLock.lock();
                    try {
                        record = queue.take();
                    } finally {
                        waitLock.unlock();
                    }
                    // The record is logged after the lock is released.
                    receiver.log(record);
                } catch (InterruptedException ex) {
                    receiver.fine("LogDispatcher thread interruped");
                } catch (Exception ex) {
                    receiver.warning("Failed read on log message queue : "
                                     + ex.toString());
                }
            }
            receiver.fine("LogDispatcher thread stopped");
        }

        /**
         * Flush all received but unprocessed log message to there receivers.
         */
        public void flush() {
            receiver.fine("Flushing log message queue");
            @SuppressWarnings("LocalVariableHidesMemberVariable")
            ArrayList<LogRecord> queue = new ArrayList();
            // drainTo empties the queue into a local list. The records are then logged on the
            // calling thread, not the dispatcher thread.
            if (this.queue.drainTo(queue) > 0) {
                for (LogRecord logm : queue) {
                    receiver.log(logm);
                }
            }
        }

        /**
         * Pushes a log message on to the dispach que.
         *
         * @param record There <code>LogRecord</code> to log.
         */
        public void push(LogRecord record) {
            // offer never blocks, so publish returns immediately.
            boolean success = queue.offer(record);
            if (!success) {
                receiver.warning("Failed to queue log record : "
                                 + record.getMessage());
            }
        }
    }
}
