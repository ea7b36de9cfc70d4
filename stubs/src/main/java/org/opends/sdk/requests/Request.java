package org.opends.sdk.requests;

import java.util.ArrayList;
import java.util.List;

import org.opends.sdk.controls.Control;

/** Stand-in for the OpenDS LDAP SDK: a request with its request controls. */
public abstract class Request {

  private final List<Control> controls = new ArrayList<Control>();

  public Request addControl(Control control) {
    controls.add(control);
    return this;
  }

  public List<Control> getControls() {
    return controls;
  }
}
