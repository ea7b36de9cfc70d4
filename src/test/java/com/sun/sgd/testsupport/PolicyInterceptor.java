/*
 * Interceptor for the UnboundID in-memory LDAP server that makes binds and password changes look
 * like those of servers with password policies. Tests give a DN a state string through set.
 * processSimpleBindResult then turns a successful bind of that DN into the result code and
 * response control the state stands for. processSimpleBindRequest records every request control
 * OID, so tests can check what a client sent. processModifyRequest refuses short userPassword
 * values before the server applies them, and processModifyResult drops the DN's state after a
 * successful password change, so the next bind succeeds plainly.
 */
package com.sun.sgd.testsupport;

import com.unboundid.asn1.ASN1Integer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.experimental.DraftBeheraLDAPPasswordPolicy10ErrorType;
import com.unboundid.ldap.sdk.experimental.DraftBeheraLDAPPasswordPolicy10ResponseControl;
import com.unboundid.ldap.sdk.experimental.DraftBeheraLDAPPasswordPolicy10WarningType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the in-memory server the password policy answers a real server sends: for a user put in
 * {@link #policy}, a bind is answered with the draft-Behera response control (when the bind asked
 * for it), the Netscape expired/expiring controls or Oracle's controls; a password change clears
 * the user's state, and a new password shorter than {@link #MIN_LENGTH} is refused.
 */
public class PolicyInterceptor extends InMemoryOperationInterceptor {

  /**
   * Request control OID whose presence decides whether the draft-Behera response controls are
   * returned, both on binds and on refused modifies.
   */
  public static final String BEHERA = "1.3.6.1.4.1.42.2.27.8.5.1";
  public static final int MIN_LENGTH = 6;

  /** The policy state of a user, by normalized DN. */
  public final Map<String, String> policy = new ConcurrentHashMap<String, String>();
  /** The OIDs of the request controls the server was sent. */
  public final Set<String> requestControls = ConcurrentHashMap.newKeySet();

  public void set(String dn, String state) throws LDAPException {
    // Throws LDAPException when dn cannot be parsed as a DN.
    policy.put(DN.normalize(dn), state);
  }

  @Override
  public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
    for (Control control : request.getRequest().getControls()) {
      requestControls.add(control.getOID());
    }
  }

  @Override
  public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult bind) {
    String state;
    try {
      // A bind DN that cannot be parsed leaves the server's result as it is.
      state = policy.get(DN.normalize(bind.getRequest().getBindDN()));
    } catch (LDAPException e) {
      return;
    }
    BindResult result = bind.getResult();
    // Only binds that already succeeded are rewritten. A wrong password keeps its own failure, so
    // a policy state is reported only when the credentials are correct.
    if (state == null || result.getResultCode() != ResultCode.SUCCESS) {
      return;
    }
    boolean behera = bind.getRequest().hasControl(BEHERA);
    ResultCode code = ResultCode.SUCCESS;
    Control control = null;
    // Each state picks a result code and at most one control; code stays SUCCESS unless the state
    // rejects the bind. The Behera states add no control when the request lacked the Behera
    // control, so "reset" without it ends as a plain successful bind.
    switch (state) {
      case "expired":
        code = ResultCode.INVALID_CREDENTIALS;
        control = behera ? error(DraftBeheraLDAPPasswordPolicy10ErrorType.PASSWORD_EXPIRED) : null;
        break;
      case "locked":
        code = ResultCode.INVALID_CREDENTIALS;
        control = behera ? error(DraftBeheraLDAPPasswordPolicy10ErrorType.ACCOUNT_LOCKED) : null;
        break;
      case "reset":
        control = behera ? error(DraftBeheraLDAPPasswordPolicy10ErrorType.CHANGE_AFTER_RESET) : null;
        break;
      case "grace":
        // Warnings carry a value: 2 for GRACE_LOGINS_REMAINING and 3600 for
        // TIME_BEFORE_EXPIRATION.
        control = behera ? new DraftBeheraLDAPPasswordPolicy10ResponseControl(
            DraftBeheraLDAPPasswordPolicy10WarningType.GRACE_LOGINS_REMAINING, 2, null) : null;
        break;
      case "expiring":
        control = behera ? new DraftBeheraLDAPPasswordPolicy10ResponseControl(
            DraftBeheraLDAPPasswordPolicy10WarningType.TIME_BEFORE_EXPIRATION, 3600, null) : null;
        break;
      case "netscape-expired":
        code = ResultCode.INVALID_CREDENTIALS;
        // The Netscape controls carry their value as a plain string of digits, not as BER.
        control = new Control("2.16.840.1.113730.3.4.4", false, new ASN1OctetString("0"));
        break;
      case "netscape-expiring":
        control = new Control("2.16.840.1.113730.3.4.5", false, new ASN1OctetString("3600"));
        break;
      case "oid-warn":
        // Unlike the Netscape string values, this value is the BER encoding of the integer 7200.
        // The oid-grace and oid-mustchange controls below carry no value at all.
        control = new Control("2.16.840.1.113894.1.8.7", false,
            new ASN1OctetString(new ASN1Integer(7200).encode()));
        break;
      case "oid-grace":
        control = new Control("2.16.840.1.113894.1.8.8", false, null);
        break;
      case "oid-mustchange":
        control = new Control("2.16.840.1.113894.1.8.9", false, null);
        break;
      case "ad-locked":
      case "ad-expired":
        // Active Directory tells the reason in the message of the rejected bind.
        bind.setResult(new BindResult(result.getMessageID(), ResultCode.INVALID_CREDENTIALS,
            "80090308: LdapErr: DSID-0C09030B, comment: AcceptSecurityContext error, data "
                + (state.equals("ad-locked") ? "775" : "532") + ", v893", null, null, null));
        return;
      default:
        // States not listed leave the bind as the server answered it.
        return;
    }
    // The new result keeps only the original message ID, so any diagnostic message or matched DN
    // of the success is dropped. An empty control array stands for no control.
    bind.setResult(new BindResult(result.getMessageID(), code, null, null, null,
        control == null ? new Control[0] : new Control[] {control}));
  }

  private static Control error(DraftBeheraLDAPPasswordPolicy10ErrorType type) {
    // An error-only control: null warning type, with -1 passed as the unused warning value.
    return new DraftBeheraLDAPPasswordPolicy10ResponseControl(null, -1, type);
  }

  @Override
  public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
    for (Modification mod : request.getRequest().getModifications()) {
      if (mod.getAttributeName().equalsIgnoreCase("userPassword") && mod.getValues().length > 0
          && mod.getValues()[0].length() < MIN_LENGTH) {
        throw new LDAPException(ResultCode.CONSTRAINT_VIOLATION, "Password fails quality checking",
            null, null, request.getRequest().hasControl(BEHERA) ? new Control[] {
                error(DraftBeheraLDAPPasswordPolicy10ErrorType.PASSWORD_TOO_SHORT)} : null);
      }
    }
  }

  @Override
  public void processModifyResult(InMemoryInterceptedModifyResult modify) {
    LDAPResult result = modify.getResult();
    if (result.getResultCode() != ResultCode.SUCCESS) {
      return;
    }
    for (Modification mod : modify.getRequest().getModifications()) {
      if (mod.getAttributeName().equalsIgnoreCase("userPassword")) {
        try {
          policy.remove(DN.normalize(modify.getRequest().getDN()));
        } catch (LDAPException e) {
          // not a DN
        }
      }
    }
  }
}
