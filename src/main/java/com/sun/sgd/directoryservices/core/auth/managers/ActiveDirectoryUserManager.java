package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.service.ADForestService;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.util.ControlTools;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.ModificationItem;

/**
 * An extension to the StandardLDAPUserManager that supports a standard Active
 * Directory deployment. This implementation uses UPN suffices for usernames and
 * Dn paths for searches.
 *
 */
public class ActiveDirectoryUserManager extends StandardLDAPUserManager {

    /**
     * This maps a user-supplied suffix to an AD domain and is filled once from the service
     * controls. The "*" key is the fallback for suffixes that are not listed.
     */
    private HashMap<String, String> userSuffixMap = new HashMap();
    
    public static final String USER_SUFFIX_WILDCARD = "*";

    protected static final String                   UNICODE_PWD_ENCODING    = "UTF-16LE";
    protected static final String                   PWD_LAST_SET            = "pwdLastSet";
    protected static final String                   MAX_PWD_AGE             = "maxPwdAge";
    protected static final String                   USER_ACCOUNT_CONTROL    = "UserAccountControl";
    protected static final int ACC_CONTROL_DONT_EXPIRE_PWD    = 65536;

    public ActiveDirectoryUserManager(GenericDirectoryService serviceReference) throws DirectoryServiceException {
        super(serviceReference);
        // Pre-populate suffix->dn map
        serviceReference.getControls().getValuesMap("auth.ad.USER_SUFFIX_MAP", userSuffixMap);
    }

    /**When restting a password for an AD account, there are two operations to be performed (delete oldPassword, add newPassword), so return those.*/
    @Override
    public ModificationItem[] getPasswordModificationItems(Credential c) throws DirectoryServiceException {
        String passwordAttribute = parentService.getControls(null).getStringValue("user.PASSWORD_ATTRIBUTE", 0);
        // Active Directory expects the password quoted and encoded as UTF-16LE. For example, pw
        // becomes "pw" and then 8 bytes.
        String oldQuotedPwd = "\"" + new String(c.getPassword()) +"\"";
        String newQuotedPwd = "\"" + new String(c.getNewPassword()) +"\"";
        byte[] oldPassword = null;
        byte[] newPassword = null;
        try{
            oldPassword = oldQuotedPwd.getBytes(UNICODE_PWD_ENCODING);
            newPassword = newQuotedPwd.getBytes(UNICODE_PWD_ENCODING);
        }catch(UnsupportedEncodingException e){
            DirectoryResponse response = new DirectoryResponse(313,parentService.getControls(null));
            throw new DirectoryServiceException("Unsupported encoding exception occurred whilst attempting to encode unicodePwd",e,response);
        }

        // Removing the old value and adding the new one in one modify, in this order, makes the
        // change depend on the old password being correct. A plain replace does not.
        ModificationItem[] pwdModItems = {
                  new ModificationItem(javax.naming.directory.DirContext.REMOVE_ATTRIBUTE,new BasicAttribute(passwordAttribute,oldPassword)),
                  new ModificationItem(javax.naming.directory.DirContext.ADD_ATTRIBUTE,new BasicAttribute(passwordAttribute,newPassword))
        };

        return pwdModItems;
    }

    /**
     * A forest's connector is on a global catalog, which is read-only, so on a forest the password
     * is changed through the service of the user's domain, as the forest's other writes are.
     */
    @Override
    public DirectoryResponse updatePassword(Credential credential, DirectoryControls controls)
            throws DirectoryServiceException {
        if (!(parentService instanceof ADForestService)) {
            return super.updatePassword(credential, controls);
        }
        prepareCredential(credential, controls);
        GenericDirectoryService domainService = ((ADForestService) parentService)
            .getDomainService(credential.getDomain(), controls);
        if (!domainService.isConnected()) {
            domainService.connect(controls);
        }
        return domainService.getUserManager().updatePassword(credential, controls);
    }

    /**
     * Returns the user baseDN - this is found by looking for the domain suffix
     * of the user name, and locating the appropriate domain naming context.
     *
     * @param c the credential to be authenticated
     * @param dc Any contextual pieces of information from the calling application
     * @return the DN of the matching domain
     */
    @Override
    protected String getBaseForCandidateSearch(Credential c, DirectoryControls dc) throws DirectoryServiceException {
        // The parent returns an empty base. A derived domain replaces it, and only a non-empty
        // base is validated.
        String candidateBaseDN = super.getBaseForCandidateSearch(c, dc);
                String domain = getUserDomain(c, dc);
                if (domain != null && !domain.equals("")) {
                    candidateBaseDN = DirectoryServiceUtils.domainNameToDN(domain);
                }
                if (candidateBaseDN.length() != 0 && !parentService.isValidBase(candidateBaseDN)) {
                    throw new NameNotFoundException("Unable to find domain for user " + c.toString(), null, domain);
                }
        return candidateBaseDN;
    }

    @Override
    public String getResourceId() {
        return "activedirectory";
    }

    @Override
    public void prepareCredential(Credential c, DirectoryControls dc) throws DirectoryServiceException {
        // Derive the domain for this user
        if (!c.containsSystemAttribute("domain")) {
            Logger.FINEST.log(this ,"Setting AD domain for {0}", c);
            setDomain(c, dc);
        }
        Logger.FINEST.log(this, "AD Domain for {0} is {1}", new Object[]{c, c.getDomain()});
    }

    protected void setDomain(Credential c, DirectoryControls dc) throws DirectoryServiceException {
        String userDomain = null;
        String proposedSuffix = c.getDomain();
        if (proposedSuffix == null) {
            // The client has not specified a domain, so the default
            // implementation is used.
            userDomain = getUserDomain(c, dc);
        } else {
            // The client has specified a possible value for the 'domain'.
            // Check if this is a known user suffix.
            HashMap<String, String> suffices = userSuffixMap;
            // A request map replaces the configured map entirely; entries are not merged.
            if(dc.contains("auth.ad.USER_SUFFIX_MAP")){
                // A suffix map in the request controls overrides the default one
                suffices = new  HashMap();
                dc.getValuesMap("auth.ad.USER_SUFFIX_MAP",suffices);
            }
            // Unknown suffixes fall back to the wildcard entry
            String domainSuffix = suffices.containsKey(proposedSuffix) ? suffices.get(proposedSuffix)
                    : suffices.get(USER_SUFFIX_WILDCARD);
            if (domainSuffix != null) {
                if (domainSuffix.length() > 0) {
                    userDomain = domainSuffix;
                } else {
                    // An empty mapping clears the domain before deriving it
                    c.addSystemAttribute(new BasicAttribute("domain", ""));
                    userDomain = getUserDomain(c, dc);
                }
            } else {
                userDomain = getUserDomain(c, dc);
            }
        }
        c.addSystemAttribute(new BasicAttribute("domain", userDomain));
    }

    @Override
    public DirectoryResponse authenticate(Credential c, DirectoryControls requestControls) throws NamingException {

        DirectoryControls serCont = getService().getControls(requestControls);
        // The flag is read before authenticating, from service controls combined with the request
        // controls.
        boolean checkPolicy = serCont.getBooleanValue("auth.CHECK_PWD_POLICY", 0);

        DirectoryResponse dr = super.authenticate(c, requestControls);
        if (checkPolicy) {
            // Only a required password change fails authentication. Any other error from the
            // expiry check is logged, and the authentication result stands.
            try {
                checkPwdTimeRemaining(c,dr,requestControls);
            } catch(PasswordChangeRequiredException pcre){
                // The password must be changed.
                Logger.FINEST.log(this, "User {0} requires a password change", c);
                throw pcre;
            }
            catch(DirectoryServiceException dse){
                Logger.throwing(this, "Unable to check pwd expiry for {0} : {1}",new Object[]{c,dse});
            }
        }

        return dr;
    }

    @Override
    public String disambiguateUsers(Credential c, Collection<String> entries, DirectoryControls dc) throws NamingException {
        // A single entry is returned without checks. An empty collection falls through both loops
        // and yields null.
        if (entries.size() == 1) {
            return entries.iterator().next();
        }
        DirectoryControls serviceControls = getService().getControls(dc);

        // Check if we need to disambiguate using a service specific user ID
        String filter = serviceControls.getStringValue("auth.ad.DOMAIN_USER_ID_FILTER", 0);
        if (filter != null) {
            QueryHelper qh = ControlTools.getQueryHelper(getService().getControls());
            String foundDn = null;
            // Exactly one match is required. A second match clears the result and falls back to
            // domain matching.
            for (String dn : entries) {
                boolean includeEntry = qh.matches(dn, this.getSearchFilter(filter, c, serviceControls));
                if (includeEntry) {
                    if (foundDn == null) {
                        foundDn = dn;
                    } else {
                        foundDn = null;
                        break;
                    }
                }
            }
            if (foundDn != null) {
                // One single entity matches the filter
                return foundDn;
            }
        }
        // Now, let's use the user domain (which could be derived from the
        // user ID) to find the appropriate domain in the list of DNs provided.
        String userDomain = getUserDomain(c, dc);
        String foundDn = null;
        for (String dn : entries) {
            // The domain comparison ignores case, and a null userDomain never matches.
            boolean matches = DirectoryServiceUtils.domainNameFromObjectDN(dn).equalsIgnoreCase(userDomain);
            if (matches) {
                if (foundDn == null) {
                    foundDn = dn;
                } else {
                    foundDn = null;
                    break;
                }
            }
        }
        if (foundDn != null) {
            // This DN represents a user in the correct domain
            return foundDn;
        }
        // No single user matches.
        return null;
    }

    /**
     * The order of checks is: user DN present, password not set to never expire, both ages
     * readable, then the failure threshold before the warning. Both comparisons are inclusive. For
     * example, with a threshold of 86400 and 86400 seconds remaining, the check fails.
     */
    protected void checkPwdTimeRemaining(Credential credential,DirectoryResponse response,DirectoryControls requestControls) throws DirectoryServiceException {

        Number warningThreshold;
        Number failureThreshold;

        String userEntryDN = (String) response.getResultData("result.AUTH_DN");
        if (userEntryDN == null) {
            // No way to get user DN
            Logger.FINEST.log(this, "User DN is null, cannot check pwd time remaining");
            return;
        }
        
        // check if the password expiry is set to "never expire". If so, skip
        // the rest of the pwd policy evaluation.
        if(isAccountControlSet(userEntryDN,ACC_CONTROL_DONT_EXPIRE_PWD)){
            Logger.FINEST.log(this, "User {0} password does not expire, skipping pwd policy checks",userEntryDN);
            return;
        }
        
         // Retrieve password expiry and last set time
        long maxPwdAge = getMaxPwdAge(credential);
        long pwdLastSetTime = getPwdLastSet(credential,userEntryDN);

        // -1 marks a value that could not be read; the check is skipped and authentication still
        // succeeds.
        if(maxPwdAge==-1 || pwdLastSetTime ==-1){
            Logger.FINER.log(this, "Failed to check pwd age for {0}", credential);
            return;
        }
        long pwdtimeRemainingSecs = pwdTimeRemaining(maxPwdAge,pwdLastSetTime);
        Logger.FINEST.log(this, "User {0} has {1} seconds remaining on pwd",
                new Object[]{userEntryDN, Long.valueOf(pwdtimeRemainingSecs)});

        // Check against password thresholds, if configured
        DirectoryControls serControls = getService().getControls(requestControls);
        failureThreshold = serControls.getNumberValue("auth.PWD_EXPIRY_FAILURE_THRESHOLD", 0);
        if (failureThreshold != null && failureThreshold.longValue() > 0L) {
            if (pwdtimeRemainingSecs <= failureThreshold.longValue()) {

                Logger.FINEST.log(this, "Password older than threshold for {0}", credential);
                response.setCode(213);
                throw new PasswordChangeRequiredException(response, credential, null, "Password exceeded threshold");
            }
        }

        warningThreshold = serControls.getNumberValue("auth.PWD_EXPIRY_WARNING_THRESHOLD", 0);
        // The warning is attached as a nested response under response.PWDPOLICY rather than
        // thrown.
        if (warningThreshold != null && warningThreshold.longValue() > 0L) {
            // Password is old enough to start warning...
            if (pwdtimeRemainingSecs <= warningThreshold.longValue()) {
               // Add the warning to the response
               DirectoryResponse warnResp = new DirectoryResponse(serControls);
              warnResp.addResultData("response.PWDPOLICY",pwdtimeRemainingSecs);
              response.addResponse("response.PWDPOLICY",warnResp);
              Logger.FINEST.log(this, "Password for {0} will expire in {1} seconds",
                      new Object[]{credential, Long.valueOf(pwdtimeRemainingSecs)});
            }
        }
    }
    
    /**
     * Returns true only if every bit of controlBit is set. For example, 66048 & 65536 = 65536
     * gives true. A missing or unreadable attribute gives false.
     */
    protected boolean isAccountControlSet(String userDN,int controlBit) throws DirectoryServiceException {

        // Invoke lookup to locate user's attributes
        DirectoryControls lcontrols = new DirectoryControls();

        DirectoryResponse resp = parentService.lookup(userDN,new String[]{USER_ACCOUNT_CONTROL},lcontrols);
        Attributes atts = (Attributes) resp.getResultData("result.LOOKUP");

        if (atts != null) {
            Attribute userAccountControlAttr = null;
            try {
                int userAccountControl = 0;
                userAccountControlAttr = atts.get(USER_ACCOUNT_CONTROL);
                if(userAccountControlAttr!=null && userAccountControlAttr.size()>0){
                    Object uac  = userAccountControlAttr.get();
                    userAccountControl = Integer.parseInt(uac.toString());
                }
                else{
                    Logger.FINE.log(this,"Unable to read UserAccountControl for {0}",userDN);
                    return false;
                }
                // A bit-wise AND should come up with same value as input 'controlBit'
                boolean res = ((userAccountControl & controlBit) == controlBit);
                Logger.FINEST.log(this, "User {0} control {1} set? {2} ({3})",
                        new Object[]{userDN, controlBit, res, userAccountControl});
                return res;

            } catch (NamingException nex) {
                Logger.FINEST.log(this, "Failed to parse UserAccountControl for {1} : {0}", new Object[]{userDN, nex});
            }
        }
         Logger.FINE.log(this,"Unable to read UserAccountControl for {0}",userDN);
        return false;
    }

    // ================================================
    // Min & Max Password Ages calculation conversion
    // rate from NT time to Unix Time
    // ================================================
    public static long pwdTimeRemaining(long maxPwdAge,long pwdLastSet){
        long unixTimeNow = System.currentTimeMillis();
        long pwdExpTimeAdjustedMS = toJavaDuration(maxPwdAge);
        long pwdLastSetAdjustedMS = toJavaTime(pwdLastSet);
        long pwdTimeRemainingMS = pwdExpTimeAdjustedMS - (unixTimeNow -pwdLastSetAdjustedMS);
        return pwdTimeRemainingMS/1000; // return in seconds
    }

    /**Takes a pwdLastSet time from AD and converts it to a time understandable by java*/
    public static long toJavaTime(long adTime){
         // AD time counts 100 ns intervals. Dividing by 10000 gives milliseconds, and subtracting
         // 11644473600000 moves them to the Unix epoch. For example, 116444736000000000 gives 0.
         return (adTime / 10000) - 11644473600000L;
    }

    /**Takes any duration from AD and converts it to java time*/
    public static long toJavaDuration(long duration){
         // AD stores durations as negative intervals, so dividing by -10000 gives positive
         // milliseconds.
         return duration / -10000;
    }

    protected long getPwdLastSet(Credential credential,String userDN){

        long adjustedTime = -1; // -1 means failed to obtain
        // to avoid chasing around entire domain, keep it local
        DirectoryControls lkContls = new DirectoryControls();
        lkContls.add("service.ad.forest.DOMAIN_SCOPE",Boolean.valueOf(true));
        // The cache flags are set for this lookup only. The maxPwdAge lookup does not set them.
        lkContls.add("dir-cache.CACHE_NO_RESULTS",Boolean.valueOf(true));
        lkContls.add("dir-cache.SKIP_CACHE",Boolean.valueOf(true));

        DirectoryResponse resp = null;
        try{
            resp  = parentService.lookup(userDN,new String[]{PWD_LAST_SET},lkContls);
            Attributes atts = (Attributes) resp.getResultData("result.LOOKUP");
            if(atts ==null){
                return adjustedTime;
            }

            Attribute a = atts.get(PWD_LAST_SET);
            if(a!=null && a.size()>0){
                Object o  = a.get(); // should only be a single element ?
                adjustedTime = Long.valueOf(o.toString()).longValue();
            }
        }
        catch(NamingException nex){
             Logger.throwing(this,"Failed to get pwdLastSet for {0} : {1}",new Object[]{credential, nex});
        }


        return adjustedTime;
    }

    /**
     * The domain search base comes from the credential's domain, or else from its DN. Without
     * either, or when the lookup returns nothing, -1 is returned.
     */
    protected long getMaxPwdAge(Credential credential){
        long adjustedMaxAge = -1;
        DirectoryResponse resp = null;
        String base= null;
        try{

            String domain = credential.getDomain();
            if (domain != null) {
                base = DirectoryServiceUtils.domainNameToDN(domain);
            }
            else{
                String dn = credential.getDistinguishedName();
                if(dn!=null){
                    base = DirectoryServiceUtils.domainDNfromObjDN(dn);
                }
            }
            if(base==null){
                return adjustedMaxAge;
            }
            DirectoryControls controls = new DirectoryControls();
            controls.add("service.ad.forest.DOMAIN_SCOPE", Boolean.valueOf(true));
            resp = parentService.lookup(base,new String[]{MAX_PWD_AGE},controls);
            Attributes atts = (Attributes) resp.getResultData("result.LOOKUP");
            if(atts ==null){
                return adjustedMaxAge;
            }

            Attribute maxPwdAgeAtrr = atts.get(MAX_PWD_AGE);
            if(maxPwdAgeAtrr !=null && maxPwdAgeAtrr.size()>0){
                Object adjust = maxPwdAgeAtrr.get(); // should be only one element ?
                adjustedMaxAge = Long.parseLong(adjust.toString());
            }
        }
        catch(NamingException nex){
             Logger.throwing(this,"Failed to get maxPwdAge for {0} : {1}",new Object[]{base, nex});
        }
        return adjustedMaxAge;
    }
}
