package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.util.LooselyBoundType;
import com.sun.sgd.directoryservices.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * LooselyBoundType implementation for UserManagers
 */
public class UserManagerType extends LooselyBoundType<UserManager> {

    /**
     * resource name to retrieve classes specified
     */
    public static final String RESOURCE_NAME = "usermanagers";

    /**
     * constructor parameter types
     * used to instantiate the class
     */
    private static final Class[] CONSTRUCTOR_PARAMS =
    {GenericDirectoryService.class};

    /**
     * constructor to instantiate a UserManagerType
     *
     * @param usermanagerName String id for UserManager type
     */
    public UserManagerType(String usermanagerName) {
        super(usermanagerName);
    }

    /**
     * instantiates UserManager for the specified DirectoryService
     *
     * @param service GenericDirectoryService to use for UserManager
     *
     * @return UserManager instance
     */
    public UserManager createUserManager(GenericDirectoryService service)
            throws Exception {

        // getConstructor finds only a public constructor whose parameters match CONSTRUCTOR_PARAMS
        // exactly, so each UserManager implementation needs a public (GenericDirectoryService)
        // constructor. Other reflective failures propagate unchanged.
        Constructor userMgrConstructor = getTypeClass().
                getConstructor(CONSTRUCTOR_PARAMS);

        UserManager userMgr = null;
        try {
            userMgr = (UserManager) userMgrConstructor.newInstance(service);
        } catch (InvocationTargetException ite) {
            // An exception thrown inside the constructor arrives wrapped; getExceptionForFailure
            // derives the one logged and rethrown.
            Exception tex = getExceptionForFailure(ite);

            Logger.WARNING.log(this,
                    "Failed to create user manager for {0} : {1}",
                    new Object[]{service, tex});

            throw tex;
        }

        return userMgr;
    }

    /**
     * returns the name of the resource that contains UserManager entries
     */
    @Override
    public String getResourceName() {
        return RESOURCE_NAME;
    }

    /**
     * convenience method to instantiate UserManager of specified type
     *
     * @param umType String name of usermanager type
     * @param service GenericDirectoryService to use for UserManager
     *
     * @return UserManager instance
     */
    public static UserManager create(String umType,
            GenericDirectoryService service)
            throws Exception {
        // A new type object is built on every call.
        UserManagerType type = new UserManagerType(umType);

        return type.createUserManager(service);
    }
}
