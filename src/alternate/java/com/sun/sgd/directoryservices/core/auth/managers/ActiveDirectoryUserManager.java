/*
 * Authenticates users against Active Directory and changes their passwords, on top of the standard
 * LDAP user manager. prepareCredential settles each credential's domain, using a configured
 * domain-to-suffix map, and getBaseForCandidateSearch turns that domain into the search base for
 * finding the user entry. After the inherited authentication succeeds, authenticate can check
 * password age: it reads maxPwdAge from the domain object and pwdLastSet from the authenticated
 * user's entry, converts both from Windows FileTime units, and then either fails with a
 * password-change-required error or attaches an expiry warning to the response. A password change
 * is sent as a remove of the old quoted UTF-16LE value and an add of the new one.
 */
package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public class ActiveDirectoryUserManager
    extends StandardLDAPUserManager
{
    /**
     * Character set for password values; Active Directory's unicodePwd takes the password in
     * quotes, encoded as little-endian UTF-16.
     */
    protected final static String UNICODE_PWD_ENCODING = "UTF-16LE";
    /**
     * Attribute on the user entry that holds the time of the last password change, in FileTime
     * units.
     */
    protected final static String PWD_LAST_SET = "pwdLastSet";
    /**
     * Attribute on the domain object that holds the password lifetime as a negative FileTime
     * interval, as toJavaDuration expects.
     */
    protected final static String MAX_PWD_AGE = "maxPwdAge";

    /**
     * Service-level map from a credential's domain to the domain to use instead, loaded from
     * auth.ad.USER_SUFFIX_MAP. In prepareCredential, a request that carries the same control
     * replaces this map for that call only, and an empty mapped value sends resolution to
     * getUserDomain.
     */
    private HashMap<String, String> m_userSuffixMap = new HashMap<String, String>();

    public ActiveDirectoryUserManager(GenericDirectoryService parentService) throws DirectoryServiceException
    {
        super(parentService);
        // Filled only after super returns, so the parent constructor's loadDefaultsFor call runs
        // while this map is still empty.
        parentService.getControls().getValuesMap("auth.ad.USER_SUFFIX_MAP",m_userSuffixMap);
    }


    /**
     * Builds a remove of the old value followed by an add of the new one in a single list, the
     * form Active Directory accepts when users change their own password, rather than the single
     * replace the parent class sends. Each password is wrapped in double quotes before encoding,
     * so the six-character password secret becomes eight characters and 16 bytes.
     */
    public ModificationItem[] getPasswordModificationItems(Credential credential)
        throws DirectoryServiceException
    {
        String userPasswordAttr = parentService.getControls(null).getStringValue("user.PASSWORD_ATTRIBUTE",
                                                             0);

        String oldPwd = "\"" + new String(credential.getPassword()) + "\"";
        String newPwd = "\"" + new String(credential.getNewPassword()) + "\"";

        ModificationItem[] mods = null;
        byte[] oldUnicodePwd = null;
        byte[] newUnicodePwd = null;

        try {
            oldUnicodePwd = oldPwd.getBytes(UNICODE_PWD_ENCODING);
            newUnicodePwd = newPwd.getBytes(UNICODE_PWD_ENCODING);
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is reported as a DirectoryServiceException whose response
            // carries code 313.
            DirectoryResponse response = new DirectoryResponse(313,
                                                                parentService.getControls(null));

            throw new DirectoryServiceException ("Unsupported encoding exception occurred whilst attempting" +
                                                 " to encode unicodePwd", e, response);
        }

        mods = new ModificationItem[2];

        //Construct Del Mod Op.
        Attribute unicodePwd = new BasicAttribute(userPasswordAttr, oldUnicodePwd);
        // The remove carries the old password, so the directory can match it against the current
        // one before the add in the same request applies.
        mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, unicodePwd);

        unicodePwd = new BasicAttribute(userPasswordAttr, newUnicodePwd);
        mods[1] = new ModificationItem(DirContext.ADD_ATTRIBUTE, unicodePwd);

        return mods;
    }

    // Generates a user base DN from the user's domain
    protected String getBaseForCandidateSearch(Credential credential,
                                               DirectoryControls requestControls)
        throws DirectoryServiceException
    {
        // With no known domain the base stays empty, and an empty base skips the validity check. A
        // non-empty base derived from the domain must pass isValidBase; otherwise a
        // NameNotFoundException naming the domain is thrown, which findCandidates logs and
        // rethrows.
        String base = "";
        String domain = getUserDomain(credential, requestControls);

        if (domain != null && !domain.equals(""))
        {
            base = DirectoryServiceUtils.domainNameToDN(domain);
        }

        if (base.length() != 0 && !parentService.isValidBase(base))
        {
            throw new NameNotFoundException("Unable to find domain for user " + credential.toString(),
                                            null, domain);
        }

        return base;
    }

    /**
     * Overrides the parent's id, so the inherited constructor loads defaults under
     * activedirectory.
     */
    public String getResourceId()
    {
        return "activedirectory";
    }


    /**
     * Resolves the domain and stores it as the domain system attribute. With no domain on the
     * credential, getUserDomain decides. Otherwise the domain is looked up in the suffix map: a
     * non-empty mapping is used as it stands, an empty mapping first records an empty domain
     * attribute and then asks getUserDomain, and an unmapped domain goes straight to
     * getUserDomain. For example, a map entry from A to B gives a credential in domain A the
     * domain B.
     */
    public void prepareCredential(Credential credential, DirectoryControls requestControls)
        throws DirectoryServiceException
    {
        String credDomain = credential.getDomain();
        String domain = null;

        if (credDomain == null)
        {
            domain = getUserDomain(credential, requestControls);
        }
        else
        {
            HashMap<String, String> suffixMap = m_userSuffixMap;
            // A request-level map replaces the service-level map entirely; the two are not merged.
            if(requestControls.contains("auth.ad.USER_SUFFIX_MAP"))
            {
                suffixMap = new HashMap<String, String>();
                requestControls.getValuesMap("auth.ad.USER_SUFFIX_MAP", suffixMap);
            }
            String suffix = suffixMap.get(credDomain);
            if (suffix != null)
            {
                if(suffix.length() > 0)
                {
                    domain = suffix;
                }
                else
                {
                    // The empty domain attribute is recorded before getUserDomain runs; the final
                    // addSystemAttribute call then adds the resolved value.
                    credential.addSystemAttribute(new BasicAttribute("domain",""));
                    domain = getUserDomain(credential, requestControls);
                }
            }
            else
            {
                domain = getUserDomain(credential, requestControls);
            }
        }

        // Runs on every path, including the one where the domain came straight from the suffix
        // map.
        credential.addSystemAttribute(new BasicAttribute("domain", domain));
    }


    /**
     * Overriden authenticate method, checks a users remaining password time after
     * authenticating if pwd policy checking is enabled.
     */
    public DirectoryResponse authenticate(Credential credential, DirectoryControls requestControls)
        throws NamingException
    {
        // The merged controls decide whether the policy check runs, while the unmerged request
        // controls are the ones passed on.
        DirectoryControls controls = getService().getControls(requestControls);
        boolean checkPwdPolicy = controls.getBooleanValue("auth.CHECK_PWD_POLICY",
                                            0);

        //Authenticate user first, if the users credentials are correct, and we have password policies
        //enabled, check the password's age.
        DirectoryResponse response = super.authenticate(credential, requestControls);
        // Reached only when the inherited authentication returns without throwing, so a failed
        // login never triggers the age lookups.
        if(checkPwdPolicy)
        {
            try
            {
                // A required password change is logged and rethrown, so the login fails. Any other
                // failure during the check is only logged, and the successful response is returned
                // as if no check had run.
                checkPwdTimeRemaining(credential, response, requestControls);
            }
            catch(PasswordChangeRequiredException ex)
            {
                Logger.FINEST.log(this, "User {0} requires a password change", credential);
                throw ex;
            }

            catch(DirectoryServiceException ex)
            {
                Logger.throwing(this, "Unable to check pwd expiry for {0} : {1}", new Object[]{credential, ex});
            }
        }

        return response;
    }


    /**
     * Calculates the remaining time till a password expires. If it is within the
     * failure threshold, throws a PasswordChangeRequiredException; if it is within
     * the warning threshold, adds a PWDPOLICY response.
     */
    protected void checkPwdTimeRemaining(Credential credential, DirectoryResponse response,
                                         DirectoryControls requestControls)
        throws DirectoryServiceException
    {
        // Each lookup reports -1 when its value can't be read; the check is then skipped and the
        // login stands.
        long maxPwdAge = getMaxPwdAge(credential);
        long pwdLastSet = getPwdLastSet(credential, response);

        if(maxPwdAge == -1 || pwdLastSet == -1)
        {
            Logger.FINER.log(this, "Failed to check pwd age for {0}", credential);
            return;
        }

        // Seconds left before expiry; the value is negative once the password has expired.
        long pwdTimeRemaining = pwdTimeRemaining(maxPwdAge, pwdLastSet);

        DirectoryControls controls = getService().getControls(requestControls);
        Number failThreshold = controls.getNumberValue("auth.PWD_EXPIRY_FAILURE_THRESHOLD",
                                            0);
        // Both thresholds are compared in seconds, and a missing, zero or negative threshold
        // disables its check. The failure check runs first, so a password within both thresholds
        // throws and gets no warning. For example, with 3,000 seconds left, a failure threshold of
        // 3,600 throws; with the failure threshold at 0 and a warning threshold of 86,400, the
        // warning is added instead.
        if(failThreshold != null && failThreshold.longValue() > 0)
        {
            if(pwdTimeRemaining <= failThreshold.longValue())
            {
                Logger.FINEST.log(this, "Password older than threshold for {0}", credential);
                // Code 213 is set on the original response, which the exception carries back to
                // the caller.
                response.setCode(213);
                String errorMsg = "Password exceeded threshold";
                throw new PasswordChangeRequiredException(response, credential, null, errorMsg);
            }
        }

        Number warnThreshold = controls.getNumberValue("auth.PWD_EXPIRY_WARNING_THRESHOLD",
                                            0);

        if(warnThreshold != null && warnThreshold.longValue() > 0)
        {
            if(pwdTimeRemaining <= warnThreshold.longValue())
            {
                //Create and add the pwd policy resp
                DirectoryResponse pPolicyResp = new DirectoryResponse(controls);
                // The sub-response holds the remaining seconds under PWDPOLICY and is attached to
                // the authentication response under the same key.
                pPolicyResp.addResultData("PWDPOLICY", pwdTimeRemaining);
                response.addResponse("PWDPOLICY", pPolicyResp);
                Logger.FINEST.log(this, "Password for {0} will expire in {1} seconds",
                                  new Object[]{credential, Long.valueOf(pwdTimeRemaining)});
            }
        }
    }


    /**
     * Returns the time remaining on the lifetime of a password in seconds, a -ve value
     * indicates an expired password.
     */
    public static long pwdTimeRemaining(long maxPwdAge, long pwdLastSet)
    {
        // Worked in milliseconds: a maxPwdAge of -8640000000000 gives 864,000,000 ms, and with the
        // password set 200,000,000 ms ago, 664,000,000 ms remain, returned as 664,000 seconds. The
        // division by 1000 truncates toward zero.
        long currentTime = System.currentTimeMillis();
        long time = (toJavaDuration(maxPwdAge) -(currentTime - toJavaTime(pwdLastSet)));
        return time / 1000;
    }



    /**
     * Converts Windows FileTime (format of time returned by pwdLastSet) to
     * Java Time.
     */
    public static long toJavaTime(long filetime)
    {
        // FileTime counts 100-nanosecond intervals, so dividing by 10,000 gives milliseconds, and
        // subtracting the constant moves from the FileTime epoch to the Java epoch. A pwdLastSet
        // of 0 becomes a large negative time, which puts the remaining lifetime far below zero.
        long javatime = (filetime / 10000);
        return (javatime - 11644473600000L);
    }

    /**
     * Converts a negative Windows FileTime interval (format of maxPwdAge) to
     * a Java duration in milliseconds.
     */
    public static long toJavaDuration(long filetime)
    {
        // Dividing the negative interval by -10,000 gives a positive number of milliseconds; for
        // example, -8640000000000 becomes 864,000,000.
        return (filetime / -10000);
    }


    /**
     * Gets a users pwdLastSet attribute by looking it up again on the user's
     * authenticated DN, or -1 if it is unavailable.
     */
    protected long getPwdLastSet(Credential credential, DirectoryResponse response)
    {
        // Fresh controls are used rather than the request's. They limit the lookup to domain scope
        // and skip the directory cache, so a just-changed pwdLastSet is read instead of a cached
        // one.
        DirectoryControls reqControls = new DirectoryControls();

        reqControls.add("service.ad.forest.DOMAIN_SCOPE", Boolean.TRUE);

        //The DN the user authenticated as
        String userDN = (String) response.getResultData("result.AUTH_DN");

        //Bypass the directory cache
        reqControls.add("dir-cache.CACHE_NO_RESULTS", Boolean.TRUE);
        reqControls.add("dir-cache.SKIP_CACHE", Boolean.TRUE);

        DirectoryResponse resp = null;

        try
        {
            // Reads only pwdLastSet, on the DN that the inherited authentication stored as
            // result.AUTH_DN.
            resp = parentService.lookup(userDN, new String[] { PWD_LAST_SET }, reqControls);

            //We just want the result...
            Attributes results = (Attributes) resp.getResultData("result.LOOKUP");
            if(results == null)
            {
                return -1;
            }

            Attribute pwd = results.get(PWD_LAST_SET);

            // An entry without the attribute, or with no values, gives -1; otherwise the first
            // value is parsed as a long.
            if(pwd != null && pwd.size() > 0)
                return Long.valueOf(pwd.get().toString());
            else
                return -1;
        }
        catch(NamingException ne)
        {
            // A lookup error is logged and falls through to -1, so the policy check is skipped
            // instead of failing the login.
            Logger.throwing(this, "Failed to get pwdLastSet for {0} : {1}", new Object[]{credential, ne});
        }

        return -1;
    }

    /**
     * Gets the maxPwdAge for the specified credentials domain, or -1 if it is unavailable.
     */
    protected long getMaxPwdAge(Credential credential)
    {
        // The domain DN comes from the credential's domain name when it is set, otherwise from the
        // distinguished name; with neither, -1 is returned and no lookup is made.
        String authDomainDN = null;
        String userDomain = credential.getDomain();

        try
        {
            if(userDomain != null)
            {
                authDomainDN = DirectoryServiceUtils.domainNameToDN(userDomain);

            }
            else
            {
                String userDN = credential.getDistinguishedName();

                if(userDN != null)
                {
                    authDomainDN = DirectoryServiceUtils.domainDNfromObjDN(userDN);
                }
            }

            //Can't get the maxPwdAge for the credential without a domainDN
            if(authDomainDN == null)
            {
                return -1;
            }

            //Look up the maxPwdAge on the domain object we are authenticating to
            DirectoryControls reqControls = new DirectoryControls();
            // Only domain scope is set here; unlike getPwdLastSet, this lookup does not bypass the
            // directory cache.
            reqControls.add("service.ad.forest.DOMAIN_SCOPE", Boolean.TRUE);

            DirectoryResponse resp = parentService.lookup(authDomainDN, new String[] { MAX_PWD_AGE }, reqControls);

            Attributes results = (Attributes) resp.getResultData("result.LOOKUP");
            if(results == null)
            {
                return -1;
            }

            Attribute pwd = results.get(MAX_PWD_AGE);

            // The first value is returned still in FileTime units; toJavaDuration converts it
            // later.
            if(pwd != null && pwd.size() > 0)
                return Long.parseLong(pwd.get().toString());
            else
                return -1;
        }
        catch(NamingException ne)
        {
            Logger.throwing(this, "Failed to get maxPwdAge for {0} : {1}", new Object[]{authDomainDN, ne});
        }

        return -1;
    }
}
