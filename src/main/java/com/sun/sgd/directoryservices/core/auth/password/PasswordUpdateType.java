/*
 * Builds PasswordUpdater instances by reflection from a type name: the class comes from
 * getTypeClass of the LooselyBoundType superclass, and createPasswordUpdater invokes its public
 * constructor that takes one UserManager.
 */
package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.util.LooselyBoundType;

import java.lang.reflect.Constructor;

public class PasswordUpdateType extends LooselyBoundType<PasswordUpdater> {
    
    public static final String RESOURCE_NAME = "passwordupdaters";
    
    private static final Class[] CONSTRUCTOR_PARAMS = new Class[] {UserManager.class};
    
    public PasswordUpdateType(String typeName) {
        super(typeName);
    }

    public PasswordUpdater createPasswordUpdater(UserManager manager) throws Exception {
        // getConstructor throws NoSuchMethodException when the class has no public (UserManager)
        // constructor, and the cast below fails if the new object is not a PasswordUpdater.
        Constructor<?> constructor = getTypeClass().getConstructor(CONSTRUCTOR_PARAMS);
        return (PasswordUpdater) constructor.newInstance(manager);
    }
    
    public static PasswordUpdater create(String typeName, UserManager manager) throws Exception {
        PasswordUpdateType instance = new PasswordUpdateType(typeName);
        return instance.createPasswordUpdater(manager);        
    }

    @Override
    public String getResourceName() {
        return RESOURCE_NAME;
    }
    
}
