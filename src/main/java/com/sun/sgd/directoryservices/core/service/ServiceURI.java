package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * This is the generic url format as used in the URL-based Directory Services API.
 * We will accept a URI for each of the URL types
 * </p>
 */
public class ServiceURI {

    /** number of components in the uri **/
    private static final int NUM_COMPONENTS = 8;

    /** the delimiter between the attribute substrings **/
    private static final String ATTR_DELIM = ";";

    /** regex used to match url **/
    private static final Pattern urlPattern =
            Pattern
                    .compile("^(?:(\\p{ASCII}+)@)?(\\p{ASCII}+)://(\\p{ASCII}+?)(?::(\\p{Digit}+?))?(?:/(.*?))?(?:\\?(\\p{ASCII}*?))?(?:\\?(sub|one|obj|base|)?)?(?:\\?(.*?))?$");
    
    /** components of the uri **/
    private final String authMethod;
    private final String scheme;
    private final String hostname;
    private final int port;
    private final String baseDN;
    private final String[] attributes;
    private final String scope;
    private final String filter;
    
    /**
     * For the parsing constructor this is the input exactly as given; the component constructor
     * builds a canonical form instead. toString returns it either way.
     */
    private final String urlSpec;

    /**
     * Public constructor
     * 
     * @param authMethod
     *            - the authMethod used by security
     * @param scheme
     *            - the scheme e.g. LDAP,DNS,etc...
     * @param hostname
     *            - the host where the data is located
     * @param port
     *            - the port that the data lives on
     * @param baseDN
     *            - the baseDN that the data is for
     * @param attributes
     *            - the attributes that will be queries
     * @param scope
     *            - the scope of the data search
     * @param filter
     *            - filter to obey across the scope
     */
    public ServiceURI(String authMethod, String scheme, String hostname, int port, String baseDN,
            String[] attributes, String scope, String filter) {
        super();
        // Missing string parts become "" rather than null, so the length checks below never see
        // null.
        this.authMethod = normaliseString(authMethod);
        this.scheme = normaliseString(scheme);
        this.hostname = normaliseString(hostname);
        this.port = port;
        this.baseDN = normaliseString(baseDN);
        // Attributes are stored as given and may be null here, whereas the parsing constructor
        // always yields an array.
        this.attributes = attributes;
        this.scope = normaliseString(scope);
        this.filter = normaliseString(filter);

        // Generate canonical urlSpec
        StringBuilder sb = new StringBuilder();

        if (this.authMethod.length() > 0) {
            sb.append(this.authMethod + "@");
        }
        sb.append(this.scheme + "://" + this.hostname);
        // A port of -1 is left out, matching what the parsing constructor stores when no port is
        // given.
        if (this.port != -1) {
            sb.append(":" + this.port);
        }
        if (this.baseDN.length() > 0) {
            sb.append("/" + this.baseDN);
        }
        if (this.attributes != null && this.attributes.length > 0) {
            sb.append("?");
            for (String attribute : this.attributes) {
                // Every attribute gets a trailing ';', so {"cn","mail"} gives "?cn;mail;". The
                // split in the parsing constructor drops the trailing empty piece.
                sb.append(attribute + ";");
            }
        }
        if (this.scope.length() > 0) {
            sb.append("?" + this.scope);
        }
        if (this.filter.length() > 0) {
            sb.append("?" + this.filter);
        }
        urlSpec = sb.toString();
    }

    /**
     * 
     * <p>
     * Constructor - takes the URI as string.
     * </p>
     * 
     * @param url
     *            - the URI as a string
     * @throws DirectoryServiceException
     *             - when the URI is bad or invalid
     */
    public ServiceURI(String url) throws DirectoryServiceException {

        this.urlSpec = url;
        
        Matcher m = urlPattern.matcher(url);

        int group = 1;

        // The pattern has exactly eight groups, so this check ties NUM_COMPONENTS to it. Adding a
        // group to the pattern would make every URL fail here.
        if (m.matches() && m.groupCount() == NUM_COMPONENTS) {

            // group++ reads the groups in pattern order, so these assignments must stay in this
            // sequence.
            authMethod = normaliseString(m.group(group++));

            scheme = normaliseString(m.group(group++));

            hostname = normaliseString(m.group(group++));

            try {
                String portStr = m.group(group++);
                if (portStr != null && !portStr.equals("")) {
                    // The pattern admits only digits here, so a NumberFormatException means a
                    // value too large for an int.
                    port = Integer.parseInt(portStr);
                } else {
                    // -1 means the URL gave no port.
                    port = -1;
                }
            } catch (NumberFormatException e) {
                throw new DirectoryServiceException("Port in URL '" + url + "' is not a number", e);
            }

            baseDN = normaliseString(m.group(group++));

            String attrPart = normaliseString(m.group(group++));

            if (attrPart.equals("")) {
                // The result is never null: an absent attribute part gives an empty array.
                attributes = new String[] {};
            } else {
                attributes = attrPart.split(ATTR_DELIM);
            }

            scope = normaliseString(m.group(group++));

            filter = normaliseString(m.group(group++));

        } else {

            DirectoryResponse response = new DirectoryResponse(118);

            DirectoryServiceException dse =
                    new DirectoryServiceException("Invalid url '" + url + "'", response);
            Logger.throwing(this, "Invalid URL format {0}, group count = {1} : {2}",
                    new Object[] { url, Integer.valueOf(m.groupCount()), dse });
            throw dse;
        }
    }
    
    /**
     * Returns the attributes
     * 
     * @return
     */
    public String[] getAttributes() {
        return attributes;
    }

    /**
     * Returns the baseDN
     * 
     * @return
     */
    public String getBaseDN() {
        return baseDN;
    }

    /**
     * Returns the filter
     * 
     * @return
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Returns the port
     * 
     * @return
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the scope
     * 
     * @return
     */
    public String getScope() {
        return scope;
    }

    /**
     * Returns the hostname
     * 
     * @return
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Returns the scheme
     * 
     * @return
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Returns the authMethod
     * 
     * @return
     */
    public String getAuthMethod() {
        return authMethod;
    }
    
    /**
     * 
     * @param string
     * @return
     */
    public String normaliseString(String string) {
        return (string == null) ? "" : string;
    }

    @Override
    public String toString() {

        return urlSpec;
    }
}
