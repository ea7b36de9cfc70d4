package com.sun.vda.client.api;

/** Stand-in for the virtual desktop server client's failure. */
public class ClientException extends Exception {

  private final ClientExitCode exitCode;

  public ClientException(ClientExitCode exitCode, String message) {
    super(message);
    this.exitCode = exitCode;
  }

  public ClientExitCode getExitCode() {
    return exitCode;
  }
}
