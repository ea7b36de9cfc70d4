package org.opends.sdk;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.AsyncRequestID;
import com.unboundid.ldap.sdk.AsyncSearchResultListener;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchResultReference;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.opends.sdk.controls.Control;
import org.opends.sdk.ldif.ConnectionEntryReader;
import org.opends.sdk.requests.BindRequest;
import org.opends.sdk.requests.CompareRequest;
import org.opends.sdk.requests.SearchRequest;
import org.opends.sdk.responses.BindResult;
import org.opends.sdk.responses.CompareResult;
import org.opends.sdk.responses.Response;
import org.opends.sdk.responses.Result;

/**
 * Stand-in for the OpenDS LDAP SDK: one connection to an LDAP server, doing its work on an
 * UnboundID {@link LDAPConnection}.
 */
public class Connection {

  private final LDAPConnection connection;

  Connection(LDAPConnection connection) {
    this.connection = connection;
  }

  /** A simple bind; a rejected bind throws, carrying the server's result and response controls. */
  public BindResult bind(BindRequest request) throws ErrorResultException {
    try {
      return new BindResult(connection.bind(new com.unboundid.ldap.sdk.SimpleBindRequest(
          request.getName(), request.getPassword(), toUnboundID(request.getControls()))));
    } catch (LDAPException e) {
      throw ErrorResultException.wrap(new Result(e.toLDAPResult()));
    }
  }

  /** A compare; a server-side failure comes back as an unsuccessful result. */
  public CompareResult compare(CompareRequest request) throws ErrorResultException {
    try {
      return new CompareResult(connection.compare(new com.unboundid.ldap.sdk.CompareRequest(
          request.getName(), request.getAttributeDescription(), request.getAssertionValue(),
          toUnboundID(request.getControls()))));
    } catch (LDAPException e) {
      if (e.getResultCode().isClientSideResultCode()) {
        throw ErrorResultException.wrap(new Result(e.toLDAPResult()));
      }
      // A server error other than compareTrue or compareFalse comes back from this stub as a
      // result, whereas the OpenDS SDK's synchronous compare throws ErrorResultException when the
      // request fails.
      return new CompareResult(e.toLDAPResult());
    }
  }

  /**
   * An asynchronous search: the entries, then the final result, are put on the
   * caller's queue as they arrive. The returned reader reads that queue.
   */
  public ConnectionEntryReader search(SearchRequest request, final BlockingQueue<Response> queue)
      throws ErrorResultException {
    AsyncSearchResultListener listener = new AsyncSearchResultListener() {
      public void searchEntryReturned(SearchResultEntry entry) {
        // Only the entry's DN is queued in this stub, so an entry read back carries none of the
        // requested attributes, unlike the OpenDS SDK, whose search result entries include them.
        queue.add(new org.opends.sdk.responses.SearchResultEntry(entry.getDN()));
      }

      // This stub drops search references, while the OpenDS SDK's entry reader also hands them to
      // the caller.
      public void searchReferenceReturned(SearchResultReference reference) {
        // references are not followed
      }

      public void searchResultReceived(AsyncRequestID id, com.unboundid.ldap.sdk.SearchResult result) {
        queue.add(new Result(result));
      }
    };
    try {
      com.unboundid.ldap.sdk.SearchRequest search = new com.unboundid.ldap.sdk.SearchRequest(
          listener, request.getName(), request.getScope().scope, request.getFilter(),
          request.getAttributes());
      search.setSizeLimit(request.getSizeLimit());
      search.setTimeLimitSeconds(request.getTimeLimit());
      search.setControls(toUnboundID(request.getControls()));
      return new ConnectionEntryReader(this, connection.asyncSearch(search), queue);
    } catch (LDAPException e) {
      throw ErrorResultException.wrap(new Result(e.toLDAPResult()));
    }
  }

  /** Abandons a search that is still running. */
  public void abandon(AsyncRequestID id) {
    try {
      if (!id.isDone()) {
        connection.abandon(id);
      }
    } catch (LDAPException e) {
      // the search ended meanwhile
    }
  }

  public boolean isClosed() {
    return !connection.isConnected();
  }

  public void close() {
    connection.close();
  }

  private static com.unboundid.ldap.sdk.Control[] toUnboundID(List<Control> controls) {
    com.unboundid.ldap.sdk.Control[] result = new com.unboundid.ldap.sdk.Control[controls.size()];
    for (int i = 0; i < result.length; i++) {
      Control control = controls.get(i);
      result[i] = new com.unboundid.ldap.sdk.Control(control.getOID(), control.isCritical(),
          control.hasValue() ? new ASN1OctetString(control.getValue().toByteArray()) : null);
    }
    return result;
  }
}
