/*
 * Keeps every behavior of StandardLDAPUserManager, including its standardldap resource id, and
 * adds only a pass-through constructor.
 */
package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;

public class OpenDSUserManager
    extends StandardLDAPUserManager
{

    public OpenDSUserManager(GenericDirectoryService parentService) throws DirectoryServiceException
    {
        super(parentService);
    }
}
