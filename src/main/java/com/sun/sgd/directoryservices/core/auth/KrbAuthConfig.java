/*
 * Supplies JAAS login configuration for Kerberos from directory controls: each instance copies the
 * shared defaults loaded under the auth.krb prefix and merges the caller's controls into them. For
 * any application name it offers a single required Krb5LoginModule entry, whose options are read
 * from that application's controls. A static flag set by krbReinitRequired is shared by all
 * instances and adds refreshKrb5Config to the next options built.
 */
package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.Hashtable;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class KrbAuthConfig extends Configuration {

    /////////////////////////////////////////////////////////////////////
    /// Fields
    /////////////////////////////////////////////////////////////////////

    public static final String APP_NAME = "auth.krb.APP_NAME";
    public static final String CONTROL_PREFIX = "auth.krb";

    public static final String APP_NAME_LOGINONLY = "LoginOnly";
    public static final String APP_NAME_ADMINLOGIN = "AdminLogin";
    public static final String APP_NAME_REFRESHCONFIG = "RefreshConfig";

    /**
     * Flag on whether the Kerberos configuration must be refreshed,
     * adding the refresh option to the next request.
     */
    private static boolean requiresReinit=false;

    /// Default values from resource bundle
    protected static final DirectoryControls defaults = new ResourceManager().loadAll(CONTROL_PREFIX);

    protected DirectoryControls controls;

    /////////////////////////////////////////////////////////////////////
    /// Constructors
    /////////////////////////////////////////////////////////////////////

    public KrbAuthConfig(DirectoryControls controls) throws DirectoryServiceException {
        // Starts from a copy of the shared defaults, so that the caller's controls are merged into
        // a fresh object.
        this.controls = new DirectoryControls(defaults);
        this.controls = this.controls.merge(controls);
    }

    public String getConfigValue(String key) throws DirectoryServiceException {
        return controls.getStringValue(key, 0);
    }

    public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
        try {

            // The application name chooses only the options; the login module and its REQUIRED
            // flag are the same for every name.
            return new AppConfigurationEntry[]{
                    new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, getOptionsForApp(appName))
            };

        } catch (Exception e) {
            // getAppConfigurationEntry cannot throw checked exceptions, so a failure reading
            // options is logged and an empty array is returned.
            Logger.FINE.log(this,"Failed to initialize config for Kerberos login module [{0}]", e.getMessage());
            return new AppConfigurationEntry[0];
        }
    }

    private Hashtable getOptionsForApp(String appName) throws DirectoryServiceException {
        // For example, "LoginOnly" gives the prefix "auth.krb.LoginOnly.option".
        String controlName =  CONTROL_PREFIX + "." + appName + ".option";
        Hashtable options = new Hashtable();
        // The module knows its options by their own names, so the control prefix is removed.
        for (Object option : controls.getByPrefix(controlName).asHashtable().entrySet()) {
            Map.Entry entry = (Map.Entry) option;
            // Removes the prefix and its following dot, so
            // "auth.krb.LoginOnly.option.useTicketCache" is passed to the module as
            // "useTicketCache".
            options.put(((String) entry.getKey()).substring(controlName.length() + 1), entry.getValue());
        }
        if (requiresReinit)
        {
            // The flag is cleared before the option is added, so only the next options built after
            // a reinit request carry the refresh.
            requiresReinit=false;
            options.put("refreshKrb5Config","true");
        }
        return options;
    }

    public void refresh() {
        Logger.FINE.log(this,"Called refresh(), currently a no-op");
    }

    /**
     * Request that the next KrbAuthConfig re-initialize the configs from the krb5.conf file.
     * @param reinit Whether it requires a reinit.
     */
    public static void krbReinitRequired(boolean reinit)
    {
        requiresReinit=reinit;
    }
}
