package com.tarantella.tta.webservices.vsbim;

/**
 * Stand-in for the host product's candidate bean. Equality is identity: the host hands back the
 * very object a broker returned.
 */
public class CandidateServer implements ICandidateServer {

  private String name;
  private String description;
  private String type;
  private boolean permanent;
  private String hostname;
  private String port;
  private String username;
  private String password;

  /** A candidate named after, and reached at, the given host name. */
  public CandidateServer(String name) {
    this.name = name;
    this.hostname = name;
  }

  public CandidateServer(ICandidateServer other) {
    this.name = other.getName();
    this.description = other.getDescription();
    this.type = other.getType();
    this.permanent = other.isPermanent();
    this.hostname = other.getHostname();
    this.port = other.getPort();
    this.username = other.getUsername();
    this.password = other.getPassword();
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public boolean isPermanent() {
    return permanent;
  }

  public void setPermanent(boolean permanent) {
    this.permanent = permanent;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String toString() {
    return name + " (" + type + ")";
  }
}
