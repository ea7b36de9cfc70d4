package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.sgd.directoryservices.core.util.LooselyBoundType;
import com.sun.sgd.directoryservices.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * <p>
 * Represents the supported Service types for the Directory Services API
 * </p>
 */
public class ServiceType extends LooselyBoundType<GenericDirectoryService> {

    /** the resource name for service plugins **/
    public static final String RESOURCE_NAME = "services";

    /** the class member constant for services constructors **/
    private final static Class[] CONSTRUCTOR_PARAMS =
            new Class[] { String.class, DirectoryControls.class, ServiceURI.class };

    /** the constructor **/
    public ServiceType(String typeName) {
        super(typeName);
    }

    /**
     * 
     * <p>
     * This is the main method for creating service instances. This will when called return an
     * instance of the GenericDirectoryService by means of a plugin.
     * </p>
     * 
     * @param serviceId
     *            - the id the service is known by
     * @param env
     *            - the configuration to be passed into the Generic service
     * @param url
     *            - the URL containing the service type and provider
     * @return an instance of GenericDirectoryService
     */
    public GenericDirectoryService createService(String serviceId, DirectoryControls env, ServiceURI url)
            throws Exception {

        // Plugins need a public constructor taking (String, DirectoryControls, ServiceURI), as
        // LdapService has. Otherwise NoSuchMethodException propagates from here unwrapped.
        Constructor serviceConstructor = getTypeClass().getConstructor(CONSTRUCTOR_PARAMS);

        try {
            // InvocationTargetException wraps whatever the plugin constructor threw. Other
            // reflection failures are not caught here and propagate as they are.
            return (GenericDirectoryService) serviceConstructor.newInstance(new Object[] { serviceId, env, url });
        } catch (InvocationTargetException e) {

            Exception newExcep = getExceptionForFailure(e);

            // The wrapper itself is logged only when no replacement exception is available.
            Logger.WARNING.log(this,
                    "Failed to create service for {0} : {1}",
                    new Object[] { url, (newExcep != null) ? newExcep : e });
            throw newExcep;
        }
    }

    /**
     * 
     * <p>
     * Static creation method for the services
     * </p>
     * 
     * @param url
     *            - ServiceURI type URL
     * @param env
     *            - The Map object that contains the configuration parameters that the service needs
     * @return the initialized plugin instance, read for use by the API.
     * @throws Exception
     *             re-thrown from the plugin
     */
    public static GenericDirectoryService create(ServiceURI url, DirectoryControls env)
            throws Exception {

        return create(url.toString(), url, env);
    }

    /**
     * Static creation method for a service known by the given id.
     */
    public static GenericDirectoryService create(String serviceId, ServiceURI url, DirectoryControls env)
            throws Exception {

        ServiceType stype = new ServiceType(url.getScheme());

        return stype.createService(serviceId, env, url);
    }

    /**
     * 
     * This is the defined resource name for this type of resource
     */
    @Override
    public String getResourceName() {
        return RESOURCE_NAME;
    }

}
