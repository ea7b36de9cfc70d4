/*
 * Management view of one directory service: its connection, authentication mode, type and user
 * manager. connect and disconnect report their outcome as strings.
 */
package com.sun.directoryservices.management;

import javax.naming.NamingException;

/**
 * Management interface of a directory service.
 */
public interface ServiceMBean {

    String getConnectionUrl();

    String disconnect() throws NamingException;

    String connect() throws NamingException;

    int getUsingCount();

    boolean isReconfiguring();

    String getAuthMode();

    String getType();

    String getVersionInfo() throws NamingException;

    String getUserManagerName();
}
