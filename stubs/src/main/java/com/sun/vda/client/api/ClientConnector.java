package com.sun.vda.client.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the virtual desktop server's client. It serves the users, pool assignments and
 * desktops of a data file (by default {@code vdi-server.properties} on the class path) instead of
 * talking to a server: {@code open} checks {@code UserId}/{@code UserPassword}, {@code
 * getAssignments} lists that user's assignments and {@code startDesktop} hands out a desktop of the
 * chosen assignment with a fresh credential.
 */
public class ClientConnector {

  private static final String DEFAULT_DATA = "vdi-server.properties";
  /** Started desktops and the users they were handed to, shared as a server's state is. */
  private static final Map<String, String> STARTED = new HashMap<String, String>();
  private static final SecureRandom RANDOM = new SecureRandom();

  private final String dataResource;
  private Map<String, String> environment = new HashMap<String, String>();
  private Properties data;
  private String user;

  private ClientConnector(String dataResource) {
    this.dataResource = dataResource == null ? DEFAULT_DATA : dataResource;
  }

  /** A client on the given class-path data file, or on the default one when null. */
  public static ClientConnector newInstance(String dataResource) {
    return new ClientConnector(dataResource);
  }

  public void open(Map<String, String> env) throws ClientException {
    environment = env;
    Properties loaded = new Properties();
    InputStream in = ClientConnector.class.getClassLoader().getResourceAsStream(dataResource);
    if (in == null) {
      throw new ClientException(ClientExitCode.CONNECTION_FAILED, "No data file " + dataResource);
    }
    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      loaded.load(reader);
    } catch (IOException e) {
      throw new ClientException(ClientExitCode.CONNECTION_FAILED, "Cannot read " + dataResource);
    }
    String host = env.get("VDIServerHost");
    if (host == null || !host.equalsIgnoreCase(loaded.getProperty("host"))) {
      throw new ClientException(ClientExitCode.CONNECTION_FAILED, "No VDI server at " + host);
    }
    String id = env.get("UserId");
    String password = loaded.getProperty("user." + id + ".password");
    if (password == null || !password.equals(env.get("UserPassword"))) {
      throw new ClientException(ClientExitCode.AUTHENTICATION_FAILED, "Bad credentials for " + id);
    }
    data = loaded;
    user = id;
  }

  public Map getEnvironment() {
    return environment;
  }

  public void close() {
    data = null;
    user = null;
  }

  /** Entries of "user.ID.assignments": a pool, or pool/desktop for a desktop assignment. */
  public List<Assignment> getAssignments() throws ClientException {
    checkOpen();
    List<Assignment> assignments = new ArrayList<Assignment>();
    for (String entry : values("user." + user + ".assignments")) {
      int slash = entry.indexOf('/');
      assignments.add(slash < 0 ? new Assignment(entry, null)
          : new Assignment(entry.substring(0, slash), new Desktop(entry.substring(slash + 1))));
    }
    return assignments;
  }

  public Map<String, String> startDesktop(Assignment assignment) throws ClientException {
    checkOpen();
    String desktop = null;
    synchronized (STARTED) {
      if (assignment.isDesktopAssignment()) {
        desktop = assignment.getDesktop().getName();
      } else {
        for (String candidate : values("pool." + assignment.getPool() + ".desktops")) {
          String holder = STARTED.get(candidate);
          if (user.equals(holder)) {
            desktop = candidate;
            break;
          }
          if (holder == null && desktop == null) {
            desktop = candidate;
          }
        }
      }
      String address = desktop == null ? null : data.getProperty("desktop." + desktop + ".address");
      if (address == null) {
        throw new ClientException(ClientExitCode.NO_DESKTOP_AVAILABLE,
            "No desktop available in pool " + assignment.getPool());
      }
      STARTED.put(desktop, user);
      Map<String, String> result = new HashMap<String, String>();
      result.put("desktop", address);
      result.put("subject", user.contains("@") ? user.substring(0, user.indexOf('@')) : user);
      result.put("credential", Long.toHexString(RANDOM.nextLong()));
      return result;
    }
  }

  private void checkOpen() throws ClientException {
    if (data == null) {
      throw new ClientException(ClientExitCode.NOT_CONNECTED, "Not connected");
    }
  }

  private List<String> values(String key) {
    List<String> list = new ArrayList<String>();
    for (String value : data.getProperty(key, "").split(",")) {
      if (!value.trim().isEmpty()) {
        list.add(value.trim());
      }
    }
    return list;
  }
}
