/*
 * Base of the password change methods: a subclass implements updatePassword using the user manager
 * and the default controls. The manager constructor fills both from the manager's service. The
 * no-argument constructor leaves userManager null and controls empty, so a subclass built that way
 * must set them itself before any update.
 */
package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;

/**
 * Changes a user's password in one way (LDAP as the user, LDAP as the service, kpasswd,
 * ttakpasswd). Updaters are made by {@link PasswordUpdateType} with their user manager.
 */
public abstract class PasswordUpdater {

    /**
     * The user manager whose user's password is changed.
     */
    protected UserManager userManager;

    /**
     * The default controls, merged with those of each update.
     */
    protected DirectoryControls controls = new DirectoryControls();

    public PasswordUpdater() {
    }

    /**
     * An updater with the controls of the manager's service as its defaults.
     */
    public PasswordUpdater(UserManager manager) throws DirectoryServiceException {
        this.userManager = manager;
        // The defaults are built from the service's controls; a DirectoryServiceException from
        // getService propagates out of the constructor.
        this.controls = new DirectoryControls(manager.getService().getControls());
    }

    /**
     * Changes the password of the credential to its new password; a successful response lets the
     * user manager make the new password the credential's password.
     */
    public abstract DirectoryResponse updatePassword(Credential credential,
            DirectoryControls controls) throws DirectoryServiceException;
}
