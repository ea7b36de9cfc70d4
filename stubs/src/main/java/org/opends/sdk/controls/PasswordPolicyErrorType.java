package org.opends.sdk.controls;

/** Stand-in for the OpenDS LDAP SDK: the errors of a password policy response. */
public enum PasswordPolicyErrorType {
  PASSWORD_EXPIRED,
  ACCOUNT_LOCKED,
  CHANGE_AFTER_RESET,
  PASSWORD_MOD_NOT_ALLOWED,
  MUST_SUPPLY_OLD_PASSWORD,
  INSUFFICIENT_PASSWORD_QUALITY,
  PASSWORD_TOO_SHORT,
  PASSWORD_TOO_YOUNG,
  PASSWORD_IN_HISTORY
}
