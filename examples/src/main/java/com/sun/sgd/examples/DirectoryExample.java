/*
 * Takes a DirectoryService through one session: connect to the single service URL, authenticate
 * through the login helper, look up the logged-in entry, search the subtree for people, then
 * disconnect. The DN returned by authentication is the name the lookup uses, so login must come
 * before lookup.
 */
package com.sun.sgd.examples;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;

import java.util.Arrays;

import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The library's example: connects a DirectoryService to the directory of the given LDAP URL,
 * logs the user in, looks up the user's entry, searches the directory for people and prints what
 * it found.
 *
 * <p>Arguments: LDAP URL (such as ldap://127.0.0.1:10389/dc=example,dc=com), user, password.
 */
public class DirectoryExample {

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("usage: DirectoryExample ldap-url user password");
      System.exit(2);
    }
    DirectoryControls controls = new DirectoryControls();
    // SERVICE_URLS takes an array, here holding the one URL given.
    controls.add("service.SERVICE_URLS", new String[] {args[0]});
    DirectoryService service = new DirectoryService(controls);

    DirectoryResponse connected = service.connect();
    System.out.println("connected to " + connected.getResultData("response.SERVICE_ID")
        + " (" + connected.getResultData("response.SERVICE_VERSION") + "), bases "
        + Arrays.toString(service.getBaseDNs()));

    DirectoryResponse login;
    try {
      // A refused login throws AuthenticationException rather than returning a failed response;
      // other failures propagate out of main.
      login = service.getLoginHelper()
          .authenticate(new Credential(args[1], args[2].toCharArray(), false));
    } catch (AuthenticationException e) {
      System.out.println(args[1] + " refused: " + e.getDirectoryResponse().getCode() + " "
          + e.getDirectoryResponse().getMessage());
      // The service is already connected at this point, so it is disconnected before returning.
      service.disconnect();
      return;
    }
    // AUTH_DN is the full DN that the user name was found under; it names the entry looked up
    // next.
    String user = (String) login.getResultData("result.AUTH_DN");
    System.out.println(args[1] + " logged in as " + user + " (code " + login.getCode() + ")");
    System.out.println("entry of " + args[1] + ": "
        + service.lookup(user, new String[] {"cn", "mail"}).getResultData("result.LOOKUP"));

    // Only the cn attribute of each person entry in the whole subtree is asked for.
    DirectorySearchResults people = service.search("", SearchControls.SUBTREE_SCOPE,
        "(objectClass=person)", new String[] {"cn"});
    for (SearchResult person : people) {
      System.out.println("found " + person.getName() + " " + person.getAttributes().get("cn"));
    }
    service.disconnect();
  }
}
