package com.sun.sgd.directoryservices.core.jmx;

import javax.management.NotCompliantMBeanException;

/**
 * An object that is managed through an MBean: its type and name make the MBean's object name.
 */
public interface ManagedBean {

    /**
     * The "Type" key of the object name.
     */
    String getBeanType();

    /**
     * The "Name" key of the object name; null leaves it out.
     */
    String getBeanName();

    /**
     * The MBean to register.
     */
    Object getBean() throws NotCompliantMBeanException;
}
