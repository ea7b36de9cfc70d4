package com.sun.vda.client.api;

/** Stand-in for the virtual desktop server client's failure codes. */
public enum ClientExitCode {
  AUTHENTICATION_FAILED,
  CONNECTION_FAILED,
  NOT_CONNECTED,
  NO_DESKTOP_AVAILABLE
}
