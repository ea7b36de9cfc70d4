package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.OLDAPCAuthAgent;
import com.sun.sgd.directoryservices.core.auth.password.OLDAPCPasswordUpdater;
import com.sun.sgd.directoryservices.core.auth.password.PasswordUpdater;
import com.sun.sgd.directoryservices.core.connect.OLDAPCConnection;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;

/**
 * OIDUserManager is a UserManager for LDAP servers that uses the Oracle Java LDAP Client
 * (OLDAPC) for authentication and password updates when it is available.
 * 
 * @see com.sun.sgd.directoryservices.core.auth.managers.UserManager
 * @see com.sun.sgd.directoryservices.core.auth.managers.StandardLDAPUserManager
 */
public class OIDUserManager extends StandardLDAPUserManager {

  /**
   * System property that, when set to "true" (any case, as read by Boolean.getBoolean), turns off
   * OLDAPC detection so the standard LDAP paths are used.
   */
  public static final String FORCE_NO_OLDAPC = "oracle.sgd.ds.oldapc.off";
  /**
   * Whether the Oracle Java LDAP Client is available. Initialized once by {@link #detectOLDAPC()}.
   */
  public static final boolean OLDAPC_AVAILABLE = detectOLDAPC();

  /**
   * Stays null when OLDAPC_AVAILABLE is false. Every use below is guarded by that flag.
   */
  private OLDAPCConnection oldapc = null;

  /**
   * Standard constructor for a UserManager.
   */
  public OIDUserManager(GenericDirectoryService parent)
      throws DirectoryServiceException {
    // The superclass constructor calls the initAuthAgent override below before this body runs.
    // That override may only use inherited state and the static flag, never fields of this class.
    super(parent);
    if (OLDAPC_AVAILABLE) {
      try {
        // The connection is created after authAgent exists, so it can be handed to the agent
        // below. A creation failure aborts construction.
        oldapc = new OLDAPCConnection(parent);
      } catch (NamingException e) {
        Logger.INFO.log(this, "Failed to create oldapc connection", e);
        throw DirectoryServiceUtils.getAPIException(e);
      }
      // The agent is only OLDAPC-based when the auth method was left unset. An explicitly
      // configured method gives some other agent, which gets no connection.
      if (authAgent instanceof OLDAPCAuthAgent) {
        ((OLDAPCAuthAgent) authAgent).setOLDAPC(oldapc);
      }
    }
  }

  protected void initAuthAgent(DirectoryControls controls)
      throws DirectoryServiceException {
    // An empty auth method means none was configured. Only then is OLDAPC chosen as the default.
    String authMode = parentService.getServiceUri().getAuthMethod();
    if (OLDAPC_AVAILABLE && authMode.length() == 0) {
      // no auth method specified, use oldapc by default if possible
      String scheme = parentService.getServiceUri().getScheme();
      // Builds a key such as "scheme.ldap.AUTH_METHOD" for scheme "ldap". From the constructor,
      // controls is a fresh DirectoryControls, so this default is not stored in the service
      // controls.
      controls.add("scheme." + scheme + "." + "AUTH_METHOD", "oldapc");
    }
    super.initAuthAgent(controls);
  }

  /**
   * Overridden getPasswordUpdater.  Returns an OLDAPC based password updater if 
   * available and no password update mode is set, otherwise passes up to superclass.
   */
  public PasswordUpdater getPasswordUpdater(DirectoryControls controls)
      throws DirectoryServiceException {
    try {
      DirectoryControls serviceControls = parentService.getControls(controls);
      // An explicit auth.PASSWORD_UPDATE_MODE always takes precedence over the OLDAPC updater.
      if (OLDAPC_AVAILABLE 
          && ! serviceControls.contains("auth.PASSWORD_UPDATE_MODE")) {
        OLDAPCPasswordUpdater oldapcPwdUpdater = new OLDAPCPasswordUpdater(this);
        oldapcPwdUpdater.setOLDAPC(oldapc);
        return oldapcPwdUpdater;
      } else {
        return super.getPasswordUpdater(controls);
      }
    } catch (Exception e) {
      Logger.FINE.log(this, "Failed to create password updater", e);
      // Callers receive the failure, not null, when no updater could be built.
      throw DirectoryServiceUtils.getAPIException(e);
    }
  }

  /**
   * Can we use the Oracle Java LDAP Client?
   */
  private static boolean detectOLDAPC() {
    // check for property that forces oracle client to be switched off
    if (Boolean.getBoolean(FORCE_NO_OLDAPC)) {
      // if the system property is set, don't even bother

      Logger.INFO.log(OIDUserManager.class, "System property forcing OLDAPC "
          + "to be switched off");
      // OLDAPC stays off whether or not the client classes are present.
      return false;
    } else {
      // probe for a class that should be in the Oracle Java LDAP Client
      try {
        // Passing false only checks that the class can be loaded, without running its static
        // initializers. The lookup uses this class's loader.
        Class.forName("oracle.ldap.util.RootOracleContext", false,
            OIDUserManager.class.getClassLoader());
      } catch (ClassNotFoundException e) {
        // Oracle Java LDAP Client is not available
        Logger.INFO.log(OIDUserManager.class,
            "Oracle Java LDAP Client is not available.");
        // A missing client is expected rather than an error, so it is logged at INFO and the
        // standard paths are used.
        return false;
      }
      Logger.FINE.log(OIDUserManager.class,
          "Oracle Java LDAP Client detected.");
      return true;
    }
  }

}
