/*
 * Supplies a JAAS login configuration that gives any application name one required Kerberos login
 * module entry, whose options come from directory controls keyed
 * "auth.krb.<appName>.option.<name>". The constructor starts from defaults loaded once for the
 * "auth.krb" prefix and merges the caller's controls into them. A static flag set through
 * krbReinitRequired adds refreshKrb5Config=true to the next options built by any instance and is
 * then cleared.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class KrbConnectConfig
extends Configuration {

    public static final String APP_NAME = "auth.krb.APP_NAME";
    public static final String CONTROL_PREFIX = "auth.krb";
    public static final String APP_NAME_LOGINONLY = "LoginOnly";
    public static final String APP_NAME_ADMINLOGIN = "AdminLogin";
    public static final String APP_NAME_REFRESHCONFIG = "RefreshConfig";
    /**
     * Loaded once when the class loads and shared by every instance; each constructor wraps them
     * in a new DirectoryControls before merging.
     */
    protected static final DirectoryControls defaults = new ResourceManager().loadAll(CONTROL_PREFIX);
    protected DirectoryControls controls;
    /**
     * Static, so a request set here is consumed by whichever instance next builds module options.
     */
    private static final AtomicBoolean requiresReinit = new AtomicBoolean(false);

    public KrbConnectConfig(DirectoryControls controls)
    throws DirectoryServiceException {
        this.controls = new DirectoryControls(defaults);
        this.controls = this.controls.merge(controls);
    }

    public String getConfigValue(String control)
    throws DirectoryServiceException {
        // Only the first value (index 0) of a control is returned.
        return controls.getStringValue(control, 0);
    }

    /**
     * The application name is not checked, so any name gets an entry; if building the options
     * fails, the error is logged and an empty array is returned instead.
     */
    public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
        try {
            return new AppConfigurationEntry[]{ new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                                                                          AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                                                          getOptionsForApp(appName)) 
                                              };
        }
        catch(Exception e) {
            Logger.FINE.log(this, "Failed to initialize config for Kerberos login module [{0}]",
                                 e.getMessage() );
            return new AppConfigurationEntry[]{};
        }

    }
    
    private Hashtable getOptionsForApp(String appName)
    throws DirectoryServiceException {
        String prefix = CONTROL_PREFIX + "." + appName + ".option";
        DirectoryControls opts = controls.getByPrefix(prefix);
        Hashtable ht = new Hashtable();
        // The module knows its options by their own names, so the control prefix is removed.
        for (Object option : opts.asHashtable().entrySet()) {
            Map.Entry entry = (Map.Entry) option;
            // The extra 1 removes the dot after the prefix; for example, with prefix
            // "auth.krb.LoginOnly.option", the key "auth.krb.LoginOnly.option.debug" becomes
            // "debug".
            ht.put(((String) entry.getKey()).substring(prefix.length() + 1), entry.getValue());
        }
        // getAndSet reads and clears the flag in one atomic step, so only one caller adds the
        // refresh option for each request.
        if( requiresReinit.getAndSet(false) ) {
            ht.put("refreshKrb5Config", "true");
        }
        return ht;
    }

    public static void krbReinitRequired(boolean flag) {
        requiresReinit.set(flag);
    }

    public void refresh() {
        Logger.FINE.log(this, "Called refresh(), currently a no-op");
    }

}
