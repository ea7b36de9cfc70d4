package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.util.LooselyBoundType;
import com.sun.sgd.directoryservices.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Factory and resource bundle class for creating AuthAgents.
 */
public class AuthType extends LooselyBoundType<AuthAgent> {
    /**
     * Resource bundle that maps auth mode names to agent classes.
     */
    public static final String RESOURCE_NAME="authagents";
    
    /* list of parameters for creating a new AuthAgent dynamically */
    @SuppressWarnings("unchecked")
    private static final Class[] CONSTRUCTOR_PARAMS={ UserManager.class };


    /**
     * The name is an auth mode, as returned by AuthAgent.getAuthModeForScheme.
     */
    public AuthType(String name) {
        super(name);
    }


    @Override
    public String getResourceName() {
        return RESOURCE_NAME;
    }
    /**
     * Creates an AuthAgent using the type specified by this class, and the specified UserManager to
     * pass to that auth agent's constructor.
     *
     * @param userManager The user manager to pass into the auth agent
     * @return The newly constructed auth agent.
     * @throws Exception If the class cannot be loaded.
     */
    @SuppressWarnings("unchecked")
    public AuthAgent createAuthAgent(UserManager userManager) throws Exception {

        // Every agent class must declare a public constructor taking exactly one UserManager, or
        // this lookup throws.
        Constructor constructor = getTypeClass().getConstructor(CONSTRUCTOR_PARAMS);
        try {
            return (AuthAgent) constructor.newInstance(userManager);
        } catch (InvocationTargetException e) {
            // Only failures thrown inside the agent's own constructor arrive here. Other
            // reflection errors propagate from newInstance unchanged.
            Exception nestedException = getExceptionForFailure(e);
            Logger.WARNING.log(this,"Failed to create auth agent for {0} : {1}", new Object[]{userManager.getService(), nestedException});
            throw nestedException;
        }

    }


    /**
     * Create an authagent according to the specified controls and user manager
     *
     * @param userManager The user manager to pass into the auth agent
     * @param controls    The controls
     * @return The newly constructed auth agent.
     * @throws Exception If the class cannot be loaded.
     */
    public static AuthAgent create(UserManager userManager, DirectoryControls controls) throws Exception {
        // The mode comes from the service URI and the given controls, so an override control can
        // pick a different agent class per call.
        String authMode = AuthAgent.getAuthModeForScheme(userManager.getService().getServiceUri(), controls);
        return new AuthType(authMode).createAuthAgent(userManager);
    }
}
