package com.sun.directoryservices.control;

/**
 * Names of lower-level service, connector, search and authentication controls.
 */
public interface AdvancedControls {

    /**
     * The locale used by the service.
     */
    public static final String LOCALE = "service.LOCALE";
    /**
     * Whether to ignore the base given in the service URL.
     */
    public static final String IGNORE_URL_BASE = "service.IGNORE_URL_BASE";
    /**
     * Maximum number of attempts to repeat a failed operation.
     */
    public static final String MAX_RETRY_ATTEMPTS = "connector.MAX_RETRY_ATTEMPTS";
    /**
     * The naming syntax of the target directory service.
     */
    public static final String NAMING_SYNTAX = "service.NAMING_SYNTAX";

    /**
     * Controls specific to Active Directory.
     */
    public static interface ActiveDirectory {

        /**
         * Domain scope used within the forest.
         */
        public static final String DOMAIN_SCOPE = "service.ad.forest.DOMAIN_SCOPE";
        /**
         * Whether to ignore the domain base.
         */
        public static final String IGNORE_DOMAIN_BASE = "service.ad.IGNORE_DOMAIN_BASE";
        /**
         * List of domains used to initialize the forest.
         */
        public static final String DOMAIN_INIT_LIST = "service.ad.forest.DOMAIN_INIT_LIST";
        /**
         * Filter used to identify a domain during forest initialization.
         */
        public static final String DOMAIN_ID_FILTER = "service.ad.forest.DOMAIN_ID_FILTER";
        /**
         * Whether to skip domain detection.
         */
        public static final String SKIP_DOMAIN_DETECTION = "service.ad.forest.SKIP_DOMAIN_DETECTION";
        /**
         * Map of user name suffixes used in authentication.
         */
        public static final String USER_SUFFIX_MAP = "auth.ad.USER_SUFFIX_MAP";
        /**
         * Whether the service is site aware.
         */
        public static final String IS_SITE_AWARE = "service.ad.IS_SITE_AWARE";
        /**
         * The local site name, if known.
         */
        public static final String LOCAL_SITE_NAME = "service.ad.LOCAL_SITE_NAME";
        /**
         * Whether to use tokenGroups to compute groups.
         */
        public static final String USE_TOKEN_GROUPS = "search.USE_TOKEN_GROUPS";
        /**
         * Attributes synthesized from tokenGroups.
         */
        public static final String TOKENGROUPS_ATTRIBUTES = "search.TOKENGROUPS_ATTRIBUTES";
        /**
         * Dynamic attributes for generating string forms of objectSID.
         */
        public static final String OBJECTSID_ATTRIBUTE = "search.OBJECTSID_ATTRIBUTES";
    }

    /**
     * Controls specific to password updates.
     */
    public static interface PasswordUpdate {

        /**
         * Identifier for the password attribute in user-oriented password updates.
         */
        public static final String USER_PASSWORD_ATTRIBUTE = "user.PASSWORD_ATTRIBUTE";
        /**
         * Password update using the user's own credentials.
         */
        public static final String MODE_LDAPUSER = "ldapuser";
        /**
         * Password update using administrative credentials.
         */
        public static final String MODE_LDAPADMIN = "ldapadmin";
        /** Password update using the kpasswd command. */
        public static final String MODE_KPASSWD = "kpasswd";
        /** Password update using the ttakpasswd command. */
        public static final String MODE_TTAKPASSWD = "ttakpasswd";
        /** Path to the kpasswd command. */
        public static final String KPASSWD_COMMAND = "auth.password.KPASSWD_CMD";
        /** Path to the ttakpasswd command. */
        public static final String TTAKPASSWD_COMMAND = "auth.password.TTAKPASSWD_CMD";
        /** Environment to use in launching ttakpasswd. */
        public static final String TTAKPASSWD_ENV = "auth.password.TTAKPASSWD_ENV";
        /** Configuration file for ttakpasswd. */
        public static final String TTAKPASSWD_CONFIGFILE = "auth.TTAKPASSWD_CONFIGFILE";
        /**
         * Whether or not to force use of the ldapadmin password update method.
         */
        public static final String FORCE_LDAPADMIN_UPDATE = "auth.password.FORCE_LDAPADMIN_UPDATE";
    }

    /**
     * Controls modifying how searches work.
     */
    public static interface Query {

        /**
         * Attributes to treat as binary.
         */
        public static final String BINARY_ATTRIBUTES = "search.BINARY_ATTRIBUTES";
        /**
         * How to dereference aliases during searches.
         */
        public static final String DEREF_ALIASES = "search.DEREF_ALIASES";
    }

    /**
     * Controls for authentication and password management.
     */
    public interface Auth {

        /**
         * Whether or not to check password policies during authentication.
         */
        public static final String CHECK_PWD_POLICY = "auth.CHECK_PWD_POLICY";
        /**
         * Time prior to password expiration at which a warning is issued.
         */
        public static final String PWD_EXPIRY_WARNING_THRESHOLD = "auth.PWD_EXPIRY_WARNING_THRESHOLD";
        /**
         * Time prior to password expiration at which authentication fails.
         */
        public static final String PWD_EXPIRY_FAILURE_THRESHOLD = "auth.PWD_EXPIRY_FAILURE_THRESHOLD";
        /**
         * Overrides for the authentication mode.
         */
        public static final String AUTH_MODE_OVERRIDES = "core.auth.MODE_OVERRIDE";
        /**
         * Exceptions that automatically fail an authentication.
         */
        public static final String AUTO_FAIL_EXCEPTIONS = "auth.AUTO_FAIL_EXCEPTIONS";
        /**
         * String that marks the start of a filter variable.
         */
        public static final String FILTER_VAR_IDENTIFIER = "auth.FILTER_VAR_IDENTIFIER";
        /**
         * String that marks the end of a filter variable.
         */
        public static final String FILTER_VAR_TERMINATOR = "auth.FILTER_VAR_TERMINATOR";
        /**
         * Whether to accept empty passwords for authentication.
         */
        public static final String ALLOW_EMPTY_PASSWORDS = "auth.ALLOW_EMPTY_PASSWORDS";
    }

    /**
     * Controls for how connections are established and maintained.
     */
    public static interface Connect {

        /**
         * Hosts allowed for connection.
         */
        public static final String HOST_WHITE_LIST = "service.HOST_WHITE_LIST";
        /**
         * Hosts excluded from connection.
         */
        public static final String HOST_BLACK_LIST = "service.HOST_BLACK_LIST";
        /**
         * Whether to check availability of all hosts, or just the first.
         */
        public static final String CHECK_ALL_HOSTS = "service.CHECK_ALL_HOSTS";
        /**
         * Maximum number of connection reset attempts.
         */
        public static final String MAX_RESET_ATTEMPTS = "connector.MAX_RESET_ATTEMPTS";
        /**
         * Referral handling policy.
         */
        public static final String REFERRAL_POLICY = "service.REFERRAL_POLICY";
        /**
         * Attributes consulted when looking up the base.
         */
        public static final String BASE_LOOKUP_ATTRIBUTES = "service.BASE_LOOKUP_ATTRIBUTES";
        /**
         * Kerberos security level.
         */
        public static final String KRB_SECURITY_LEVEL = "service.KRB_SECURITY_LEVEL";
    }
}
