package com.sun.vda.client.api;

/** Stand-in for a desktop known to the virtual desktop server. */
public class Desktop {

  private final String name;

  public Desktop(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
