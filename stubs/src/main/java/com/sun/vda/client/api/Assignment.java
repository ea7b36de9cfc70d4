package com.sun.vda.client.api;

/**
 * Stand-in for a user's assignment on the virtual desktop server: a pool, and for a desktop
 * assignment the one desktop of that pool.
 */
public class Assignment {

  private final String pool;
  private final Desktop desktop;

  public Assignment(String pool, Desktop desktop) {
    this.pool = pool;
    this.desktop = desktop;
  }

  public String getPool() {
    return pool;
  }

  public boolean isDesktopAssignment() {
    return desktop != null;
  }

  public Desktop getDesktop() {
    return desktop;
  }
}
