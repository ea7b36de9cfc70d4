/*
 * Holds the settings of one server that provides a service: its name, priority, weight and port,
 * plus the control identifiers it reports as supported.
 */
package com.sun.sgd.directoryservices.core.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes the characteristics of a server that provides 
 * a directory service.
 */
public class HostedServiceConfig {

    private String serverName;
    private int priority;
    private int weight;
    /**
     * A value of -1 makes ServiceState.getServerUri use the service's own port instead of this
     * one.
     */
    private int port;

    /**
     * Starts empty, so supportsControl returns false for every identifier until
     * setSupportedControls is called.
     */
    private List<String> supportedControls = new ArrayList<String>();

    public HostedServiceConfig(String server, int priority, int weight, int port) {
        this.serverName = server;
        this.priority = priority;
        this.weight = weight;
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public int getPriority() {
        return priority;
    }

    public int getWeight() {
        return weight;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * Arrays.asList wraps the given array as a fixed-size list, so later writes to that array show
     * up here.
     */
    public void setSupportedControls(String[] supportedControls) {
        this.supportedControls = Arrays.asList(supportedControls);
    }

    public boolean supportsControl(String oid) {
        return supportedControls.contains(oid);
    }
}
