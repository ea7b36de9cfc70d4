/*
 * Checks the logging path: calls to the project's Logger levels reach the JDK logger named after
 * the calling class. From there they pass through a DispatchLogger handler to the handlers of its
 * own logger, and LogFormatter renders them. Records arrive on another thread, so the test reads
 * them from a blocking queue with a timeout. The dispatcher thread is expected to stop on close
 * and come back on later use.
 */
package com.sun.sgd.directoryservices.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class LoggingTest {

  /** Keeps what reaches it. */
  private static class Keeper extends Handler {
    /**
     * A thread-safe queue, because records are published from the dispatcher's thread while the
     * test thread polls.
     */
    final LinkedBlockingQueue<LogRecord> records = new LinkedBlockingQueue<LogRecord>();

    @Override
    public void publish(LogRecord record) {
      // only the records of this test, not the dispatcher's own
      if (LoggingTest.class.getName().equals(record.getLoggerName())) {
        records.add(record);
      }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
  }

  @Test
  void levelsReachTheJdkLoggerThroughTheDispatcher() throws Exception {
    java.util.logging.Logger jdk = java.util.logging.Logger.getLogger(getClass().getName());
    DispatchLogger dispatch = new DispatchLogger();
    Keeper kept = new Keeper();
    dispatch.getLogger().addHandler(kept);
    // Keeps the records out of parent handlers such as the console.
    dispatch.getLogger().setUseParentHandlers(false);
    dispatch.getLogger().setLevel(Level.ALL);
    jdk.addHandler(dispatch);
    jdk.setUseParentHandlers(false);
    try {
      // At INFO the FINE call below is dropped, so the first record queued is the WARNING.
      jdk.setLevel(Level.INFO);
      Logger.FINE.log(this, "hidden");
      Logger.WARNING.log(this, "shown {0}", "here");
      jdk.setLevel(Level.FINE);
      Logger.FINE.log(this, "now {0}", List.of("fine"));

      LogRecord warning = kept.records.poll(5, TimeUnit.SECONDS);
      assertEquals(Level.WARNING, warning.getLevel());
      // The record keeps the unformatted pattern; the parameter is filled in only by the
      // formatter, as the expected text below shows.
      assertEquals("shown {0}", warning.getMessage());
      LogRecord fine = kept.records.poll(5, TimeUnit.SECONDS);
      assertEquals(Level.FINE, fine.getLevel());

      String text = new LogFormatter().format(warning);
      assertTrue(text.matches("(?s)\\d+/\\d+/\\d+ \\d+:\\d+:\\d+\\.\\d+ \\[\\d+#LoggingTest"
          + "\\.levelsReachTheJdkLoggerThroughTheDispatcher\\(\\)\\]\nWARNING: shown here\n\n"), text);
    } finally {
      // JDK loggers are global, so the handler is removed; otherwise it would keep receiving this
      // class's records in other tests.
      jdk.removeHandler(dispatch);
    }
  }

  private static long dispatchers() {
    // Counts live threads by name; the test expects the dispatcher to run as LogDispatcher.
    return Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.getName().equals("LogDispatcher")).count();
  }

  @Test
  void closeStopsTheWaitingDispatcher() throws Exception {
    DispatchLogger handler = new DispatchLogger();
    // Gives the dispatcher time to start and be waiting before it is closed.
    Thread.sleep(200);
    handler.close();
    // Polls up to 100 times at 50 ms, about five seconds, for the thread to end.
    for (int i = 0; i < 100 && dispatchers() > 0; i++) {
      Thread.sleep(50);
    }
    assertEquals(0, dispatchers());

    // flushing and publishing after the close: the dispatcher starts again
    handler.flush();
    handler.publish(new LogRecord(Level.FINE, "after close"));
    handler.close();
  }

  @Test
  void formatterPrintsTheException() {
    LogRecord record = new LogRecord(Level.WARNING, "no connection");
    record.setSourceClassName(getClass().getName());
    record.setThrown(new IllegalStateException("refused"));
    String text = new LogFormatter().format(record);
    assertTrue(text.contains("java.lang.IllegalStateException: refused"), text);
  }
}
