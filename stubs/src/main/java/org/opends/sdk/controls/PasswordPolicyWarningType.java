package org.opends.sdk.controls;

/** Stand-in for the OpenDS LDAP SDK: the warnings of a password policy response. */
public enum PasswordPolicyWarningType {
  TIME_BEFORE_EXPIRATION,
  GRACE_LOGINS_REMAINING
}
