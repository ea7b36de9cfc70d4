/*
 * Lists a user's desktop assignments on a VDI server as launch candidates and then starts a chosen
 * one, returning how to reach it. initialise opens a client connection with credentials from the
 * configuration, and getCandidateServers may reopen it with per-call credentials.
 * getCandidateServers then turns each assignment into a candidate grouped by pool, and records
 * which assignment each candidate came from in a static map shared by all instances.
 * prepareCandidate looks that assignment up, starts the desktop and builds a candidate with host,
 * port and any returned credentials. destroy removes this instance's entries from the shared map
 * and closes the connection, so initialise must come first.
 */
package com.sun.sgd.vsbim;

import com.sun.vda.client.api.Assignment;
import com.sun.vda.client.api.ClientConnector;
import com.sun.vda.client.api.ClientException;
import com.sun.vda.client.api.ClientExitCode;
import com.tarantella.tta.webservices.vsbim.CandidateServer;
import com.tarantella.tta.webservices.vsbim.ICandidateServer;
import com.tarantella.tta.webservices.vsbim.IVirtualServerBroker;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerAuthException;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SunVDIVirtualServerBroker32 implements IVirtualServerBroker {
    private ClientConnector connection;
    /**
     * Always sent as VDIServerPort; the host from "params" is used as given and never split for a
     * port.
     */
    private static final String DEFAULT_PORT = "3303";
    private static final String PORT_SEPARATOR = ":";
    /**
     * Passed to setPermanent, so every candidate built here is marked non-permanent.
     */
    private static final boolean DEBUG = false;
    /**
     * Static and synchronized, so entries from every broker instance sit in one map; each instance
     * tracks its own keys so that destroy removes only those.
     */
    private static Map<ICandidateServer, Assignment> assignmentCache =
            Collections.synchronizedMap(new HashMap<ICandidateServer, Assignment>());
    /**
     * The candidates this broker put into the shared cache, taken out again at destroy.
     */
    private final List<ICandidateServer> cachedCandidates = new ArrayList<ICandidateServer>();

    public SunVDIVirtualServerBroker32() {
    }

    public void initialise(Map<String, String> configuration) throws
            VirtualServerBrokerAuthException, VirtualServerBrokerException {
        // The VDI server host is passed in the "params" entry.
        String vdiServerHost = configuration.get("params");
        
        // The VSBIM info:
        String vdiUsername = configuration.get("vsbUsername");
        // Missing credentials become empty strings, so the contains and concatenation below never
        // see null.
        if (vdiUsername == null )
            vdiUsername = "";
        String vdiPassword = configuration.get("vsbPassword");
        if (vdiPassword == null)
            vdiPassword = "";
        
        String desktopDomain = configuration.get("vsbDomain");
        // if a domain is specified and the username isn't already user@domain,
        // use username@domain
        if (desktopDomain != null && !desktopDomain.trim().equals("") &&
        		!vdiUsername.contains("@")) {
        	// For example, "alice" with domain "corp" becomes "alice@corp", "alice@corp" is left
        	// alone, and a blank domain such as "  " is ignored.
        	vdiUsername = vdiUsername + "@" + desktopDomain;
        }
        
        Map<String, String> environment = new HashMap<String, String>(2);
        environment.put("VDIServerHost", vdiServerHost);
        environment.put("VDIServerPort", DEFAULT_PORT);
        environment.put("UserId", vdiUsername);
        environment.put("UserPassword", vdiPassword);

        try {
            connection = ClientConnector.newInstance(null);
            connection.open(environment);
        } catch (ClientException ce) {
            // An authentication failure is reported as the auth exception, and any other client
            // failure as the general broker exception.
            if (ce.getExitCode() == ClientExitCode.AUTHENTICATION_FAILED) {
                throw new VirtualServerBrokerAuthException("Couldn't authenticate with VDI server " + vdiServerHost + " using username " + vdiUsername, ce);
            } else {
                throw new VirtualServerBrokerException("Couldn't connect to the VDI server", ce);
            }
        }
    }

    public boolean isAuthenticationRequired() {
        return true;
    }

    public Map<String, List<ICandidateServer>> getCandidateServers(Map<String, String> localParameters) throws
            VirtualServerBrokerException {
        Map<String, List<ICandidateServer>> candidates = new HashMap<String, List<ICandidateServer>>();

        // Only set by initialise, so this method fails until initialise has been called.
        if (connection == null) {
            throw new VirtualServerBrokerException("Don't have a connection to the VDI Server");
        }


        // Per-call credentials are written into this environment map, which is then passed back to
        // open.
        Map environment = connection.getEnvironment();

        // if we have been given different credentials in the underlying instance
        // of the VSB-IM then we should update our user credentials
        // to use them
        String vdiUsername = localParameters.get("vsbUsername");
        String vdiPassword = localParameters.get("vsbPassword");
        // Unlike initialise, absent values are not replaced with empty strings, so the earlier
        // credentials stay in place.
        if (vdiPassword != null) {
            environment.put("UserPassword", vdiPassword);
        }
        String desktopDomain = localParameters.get("vsbDomain");
        // if a domain is specified and the username isn't already user@domain,
        // use username@domain
        if (desktopDomain != null && !desktopDomain.trim().equals("") &&
        		vdiUsername != null && !vdiUsername.contains("@")) {
        	vdiUsername = vdiUsername + "@" + desktopDomain;
        }
        if (vdiUsername != null) {
            environment.put("UserId", vdiUsername);
        }

        try {
            // The connection is closed and reopened only when new credentials arrived; otherwise
            // the existing session is reused.
            if ((vdiUsername != null) ||
                    (vdiPassword != null)) {
                connection.close();
                connection.open(environment);
            }

            List<Assignment> assignments = connection.getAssignments();
            for (Assignment a : assignments) {
                String pool = a.getPool();
                // Pool assignments are named after their pool, and desktop assignments after the
                // desktop.
                String name = pool;
                if (a.isDesktopAssignment()) {
                    name = a.getDesktop().getName();
                }

                CandidateServer cs = new CandidateServer(name);
                cs.setDescription(pool);
                cs.setType(pool);
                cs.setPermanent(DEBUG);

                // For example, two assignments in pool "P" end up as one list of two candidates
                // under the key "P".
                List<ICandidateServer> csList = candidates.get(pool);
                if (csList == null) {
                    csList = new ArrayList<ICandidateServer>();
                }
                csList.add(cs);

                candidates.put(pool, csList);
                // The cache is static, so every broker instance shares it. prepareCandidate finds
                // the assignment by looking up the very candidate object returned here, so callers
                // must pass back a candidate from this method, before destroy.
                assignmentCache.put(cs, a);
                cachedCandidates.add(cs);
            }
        } catch (ClientException ce) {
            // The error message takes host and user from the connection's environment rather than
            // from the local variables.
            String host = (String) connection.getEnvironment().get("VDIServerHost");
            String user = (String) connection.getEnvironment().get("UserId");
            if (ce.getExitCode() == ClientExitCode.AUTHENTICATION_FAILED) {
                throw new VirtualServerBrokerAuthException("Couldn't authenticate with VDI server " + host + " using username " + user, ce);
            } else {
                throw new VirtualServerBrokerException("Exception attempting to list desktops for " + user + " on " + host, ce);
            }

        }
        return candidates;
    }

    // returns null if we couldn't prepare a candidate
    public ICandidateServer prepareCandidate(String serverToken, ICandidateServer requestedCandidate) 
    	throws VirtualServerBrokerException {
        if (connection == null) {
            throw new VirtualServerBrokerException("Don't have a connection to the VDI Server");
        }

        // The lookup uses the candidate object itself as the key, so a candidate that is not in
        // the shared map, or null, ends here with an exception.
        Assignment a = assignmentCache.get(requestedCandidate);
        if (a == null) {
            throw new VirtualServerBrokerException("Couldn't match the given LaunchCandidate to a machine on the VDI server");
        }

        String connectInformation = null;
        String port = null;

        try {
            Map<String, String> ret = connection.startDesktop(a);
            connectInformation = ret.get("desktop");
            if (connectInformation != null) {
                String[] connectParts = connectInformation.split(PORT_SEPARATOR);
                // expected form is host:port
                if (connectParts.length == 2) {
                    connectInformation = connectParts[0];
                    port = connectParts[1];
                }
            }
            if ((connectInformation == null) || (port == null)) {
                // fall back to the separate address and port entries
                String ipOnly = ret.get("ipOnly");
                if (ipOnly != null) {
                    connectInformation = ipOnly;
                }
                String portString = ret.get("port");
                if (portString != null) {
                    port = portString;
                }
            }
            // If either the host or the port is still missing, the method returns null instead of
            // a candidate.
            if ((connectInformation != null) && (port != null)) {
                CandidateServer cs = new CandidateServer(connectInformation);
                if (requestedCandidate != null) {
                    // Built from the requested candidate, then given the address returned by
                    // startDesktop in place of its hostname.
                    cs = new CandidateServer(requestedCandidate);
                    cs.setHostname(connectInformation);
                }
                cs.setPort(port);
                // we add the subject to an identity for our user if it is set
                String subject = ret.get("subject");
                if (subject != null) {
                    String machineOnlyUsername = cs.getHostname() + "\\" + subject;
                    cs.setUsername(machineOnlyUsername);
                }
                String password = ret.get("credential");
                if (password != null) {
                    cs.setPassword(password);
                }

                return cs;
            } else {
                return null;
            }
        } catch (ClientException ce) {
            throw new VirtualServerBrokerException("Exception starting candidate.", ce);
        }
    }

    public void destroy() throws VirtualServerBrokerException {
        // Only the keys this instance added are removed, so other brokers' cached candidates stay
        // usable; after this, prepareCandidate rejects this instance's candidates.
        assignmentCache.keySet().removeAll(cachedCandidates);
        cachedCandidates.clear();
        // The connection is still null if initialise was never called.
        if (connection != null) {
            connection.close();
        }
    }

    public Scope getScope() {
        return Scope.SESSION;
    }
}
