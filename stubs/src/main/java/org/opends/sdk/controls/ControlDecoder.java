package org.opends.sdk.controls;

import org.opends.sdk.DecodeException;
import org.opends.sdk.DecodeOptions;

/** Stand-in for the OpenDS LDAP SDK: decodes a received control into its typed form. */
public interface ControlDecoder<C extends Control> {

  C decodeControl(Control control, DecodeOptions options) throws DecodeException;
}
