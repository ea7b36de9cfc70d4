package com.sun.directoryservices.service;

public class ServiceURLFactory
{
    public static final int NO_PORT = -1;
    
    public static enum Auth
    {
        /**
         * DEFAULT carries a null id; generateServiceUrl tests for DEFAULT and then writes no "id@"
         * prefix, so that null is never appended.
         */
        DEFAULT(null), SIMPLE_BIND("bind"), ORACLE_LDAPC("oldapc"), KERBEROS("kerb"), CLIENT_CERT("cert");

        private String id;

        private Auth(String id)
        {
            this.id = id;
        }

        public String getAuthId()
        {
            return this.id;
        }

    }

    public static enum Protocol
    {
        LDAP("ldap"), LDAPS("ldaps"), AD_FOREST("ad"), ADS_FOREST("ads"), AD_DOMAIN("ad-domain"), ADS_DOMAIN("ads-domain");

        private String id;

        private Protocol(String id)
        {
            this.id = id;
        }

        public String getProtocolId()
        {
            return this.id;
        }
    }

    private Auth defaultAuth;
    private Protocol defaultProtocol;

    protected ServiceURLFactory(Protocol protocol)
    {
        this.defaultProtocol = protocol;
        // With no auth given, generated URLs start directly with the protocol id.
        this.defaultAuth = Auth.DEFAULT;
    }

    protected ServiceURLFactory(Protocol protocol, Auth auth)
    {
        this.defaultProtocol = protocol;
        this.defaultAuth = auth;
    }

    public static ServiceURLFactory createFactory(Protocol protocol)
    {
        return new ServiceURLFactory(protocol);
    }

    public static ServiceURLFactory createFactory(Protocol protocol, Auth auth)
    {
        return new ServiceURLFactory(protocol, auth);
    }

    public String generateURL(String server)
    {
        return generateServiceUrl(this.defaultAuth, this.defaultProtocol, new String[]
        {
            server
        }, NO_PORT, null);
    }

    public String generateURL(String server, int port)
    {
        return generateServiceUrl(this.defaultAuth, this.defaultProtocol, new String[]
        {
            server
        }, port, null);
    }

    public String generateURL(String server, String suffix)
    {
        return generateServiceUrl(this.defaultAuth, this.defaultProtocol, new String[]
        {
            server
        }, NO_PORT, suffix);
    }

    public String generateURL(String server, int port, String suffix)
    {
        return generateServiceUrl(this.defaultAuth, this.defaultProtocol, new String[]
        {
            server
        }, port, suffix);
    }

    public String generateURL(String[] servers)
    {
        return generateServiceUrl(this.defaultAuth, this.defaultProtocol, servers, NO_PORT, null);
    }

    public String generateURL(String[] servers, int port)
    {
        return generateServiceUrl(this.defaultAuth, this.defaultProtocol, servers, port, null);
    }

    public String generateURL(String[] servers, String suffix)
    {
        return generateServiceUrl(this.defaultAuth, this.defaultProtocol, servers, NO_PORT, suffix);
    }

    public String generateURL(String[] servers, int port, String suffix)
    {
        return generateServiceUrl(this.defaultAuth, this.defaultProtocol, servers, port, suffix);
    }

    public static String generateServiceUrl(Auth auth, Protocol protocol, String[] servers, int port, String suffix)
    {
        StringBuilder sb = new StringBuilder();
        if (auth != Auth.DEFAULT)
        {
            sb.append(auth.getAuthId());
            sb.append("@");
        }
        sb.append(protocol.getProtocolId());
        sb.append("://");
        for (int i = 0; i < servers.length; i++)
        {
            String server = servers[i];
            // "host:weight" becomes "host[weight]"
            if (server.contains(":"))
            {
                // parts[1] must parse as an int, or a NumberFormatException escapes. Text after a
                // second colon is dropped, so "h:5:7" becomes "h[5]".
                String[] parts = server.split(":");
                server = parts[0] + "[" + Integer.parseInt(parts[1]) + "]";
            }
            sb.append(server);
            // Commas go between entries only, never after the last one.
            if (i != (servers.length - 1))
            {
                sb.append(",");
            }
        }

        // Zero or a negative port, NO_PORT included, leaves the port out entirely.
        if (port > 0)
        {
            sb.append(":");
            sb.append(Integer.toString(port));
        }
        // A null or empty suffix adds no trailing slash.
        if (suffix != null && suffix.length() > 0)
        {   
            sb.append("/");
            sb.append(suffix);
        }

        return sb.toString();
    }

}
