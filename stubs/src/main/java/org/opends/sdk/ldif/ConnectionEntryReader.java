package org.opends.sdk.ldif;

import com.unboundid.ldap.sdk.AsyncRequestID;

import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;

import org.opends.sdk.Connection;
import org.opends.sdk.ErrorResultException;
import org.opends.sdk.ErrorResultIOException;
import org.opends.sdk.responses.Response;
import org.opends.sdk.responses.Result;

/**
 * Stand-in for the OpenDS LDAP SDK: reads the queue an asynchronous search fills. It only looks
 * at the head of the queue; taking entries off is the caller's part.
 */
public class ConnectionEntryReader {

  private final Connection connection;
  private final AsyncRequestID id;
  private final BlockingQueue<Response> queue;

  public ConnectionEntryReader(Connection connection, AsyncRequestID id,
      BlockingQueue<Response> queue) {
    this.connection = connection;
    this.id = id;
    this.queue = queue;
  }

  /**
   * Waits until the head of the queue is known: true for an entry, false for the final result
   * of a successful search; an error result throws.
   */
  public boolean hasNext() throws ErrorResultIOException, InterruptedIOException {
    Response head;
    while ((head = queue.peek()) == null) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new InterruptedIOException("Interrupted waiting for search results");
      }
    }
    if (head instanceof Result) {
      Result result = (Result) head;
      if (!result.isSuccess()) {
        throw new ErrorResultIOException(ErrorResultException.wrap(result));
      }
      return false;
    }
    return true;
  }

  public void close() {
    connection.abandon(id);
  }
}
