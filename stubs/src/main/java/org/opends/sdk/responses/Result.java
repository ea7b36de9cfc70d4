package org.opends.sdk.responses;

import com.unboundid.ldap.sdk.LDAPResult;

import java.util.ArrayList;
import java.util.List;

import org.opends.sdk.ByteString;
import org.opends.sdk.ResultCode;
import org.opends.sdk.controls.Control;
import org.opends.sdk.controls.GenericControl;

/** Stand-in for the OpenDS LDAP SDK: the result of an operation, with its response controls. */
public class Result implements Response {

  private final ResultCode resultCode;
  private final String diagnosticMessage;
  private final List<Control> controls = new ArrayList<Control>();

  public Result(LDAPResult result) {
    resultCode = new ResultCode(result.getResultCode().intValue(), result.getResultCode().getName());
    diagnosticMessage = result.getDiagnosticMessage();
    for (com.unboundid.ldap.sdk.Control c : result.getResponseControls()) {
      controls.add(new GenericControl(c.getOID(), c.isCritical(),
          c.hasValue() ? ByteString.wrap(c.getValue().getValue()) : null));
    }
  }

  public ResultCode getResultCode() {
    return resultCode;
  }

  public String getDiagnosticMessage() {
    // Returns the result code's string form, followed by ": " and the message when there is one,
    // unlike the OpenDS SDK, whose getDiagnosticMessage returns only the server's message, or an
    // empty string when there is none.
    return resultCode + (diagnosticMessage == null ? "" : ": " + diagnosticMessage);
  }

  public List<Control> getControls() {
    return controls;
  }

  public boolean isSuccess() {
    return resultCode.intValue() == 0;
  }
}
