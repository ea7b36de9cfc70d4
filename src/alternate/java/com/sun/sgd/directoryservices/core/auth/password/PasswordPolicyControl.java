package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.BERParser;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Arrays;

/**
 * A LDAP control that represents the "Password Policy" control.
 */
public class PasswordPolicyControl implements LdapControl
{
	private static final long serialVersionUID = 202086070295891184L;


    public static final String OID = "1.3.6.1.4.1.42.2.27.8.5.1";

    /*
     * Result data key telling whether the response was a warning or an error.
     * Its value is RESPONSE_WARN for a warning and RESPONSE_ERROR for an error.
     */
    public static final String RESPONSE_TYPE = "type";

    /*
     * Value of RESPONSE_TYPE when the control returned a warning.
     */
    public static final String RESPONSE_WARN = "pwdpolicy.WARN";

    /*
     * Value of RESPONSE_TYPE when the control returned an error.
     */
    public static final String RESPONSE_ERROR = "pwdpolicy.ERROR";


    //====================================================================================
    /**
     * Exceptions thrown for the password policy error codes, indexed by error code.
     */
    static final DirectoryServiceException[] ERRORS = {
            
            new PasswordChangeRequiredException(new DirectoryResponse(209), null, null, "Password expired"), // 0
            new AuthenticationException("Account Locked", null, new DirectoryResponse(210), null), // 1
            new PasswordChangeRequiredException(new DirectoryResponse(211), null, null, "Password has been reset. Change required."), // 2
            new PasswordUpdateException(new DirectoryResponse(315), null, null, "Update not allowed"), // 3
            new PasswordUpdateException(new DirectoryResponse(316), null, null, "Old password required"), // 4
            new PasswordUpdateException(new DirectoryResponse(317), null, null, "Insuffient Quality"), // 5
            new PasswordUpdateException(new DirectoryResponse(318), null, null, "Password too short"), // 6
            new PasswordUpdateException(new DirectoryResponse(319), null, null, "Password too young"), // 7
            new PasswordUpdateException(new DirectoryResponse(320), null, null, "Password in history") // 8
    };
    

    /*========================================================================================
     * Method Implementations
     *========================================================================================*/
    /**
     * @inheritDoc
     */
    public String getID()
    {
        return OID;
    }

    /**
     * @inheritDoc
     */
    public boolean isCritical()
    {
        // The control is non-critical, so a server that does not support it still performs the
        // operation.
        return false;
    }

    /**
     * @inheritDoc
     */
    public byte[] getEncodedValue()
    {
        // The request carries no value; the control's presence alone asks for the policy response.
        return new byte[0];
    }

    /**
     * @inheritDoc
     */
    public String getResponseID()
    {
        return "PWDPOLICY";
    }


    /**
     * @inheritDoc
     */
    public DirectoryResponse handleResponse(byte[] content, DirectoryControls dcontrols) throws DirectoryServiceException
    {
        // Returns null for an empty acknowledgement, and the response for a warning or
        // unrecognised content. Throws for any error code, and for a warning under the configured
        // threshold.
        DirectoryResponse response = new DirectoryResponse(dcontrols);

        Number warning = null;

        // Empty content, or an outer element of length zero, is the acknowledgement.
        if (content.length != 0 && BERParser.getLength(content, 0) != 0)
        {
            int loc = 0;            

            // 16 is the BER SEQUENCE tag
            if (BERParser.isConstructedType(content[loc]) && BERParser.isOfType(16, content, loc))
            {
                // Steps inside the outer SEQUENCE to its first element.
                loc = BERParser.getContentIndex(content, loc);
                String pwtype = null;
                // A constructed first element is the warning choice, and its number is read from
                // inside it. A primitive first element is the error code itself.
                if (BERParser.isConstructedType(content[loc]))
                {
                    pwtype = PasswordPolicyControl.RESPONSE_WARN;
                    loc = BERParser.getContentIndex(content, loc);
                    // A warning tagged [1] counts grace logins left, not seconds to expiry.
                    if (BERParser.isOfType(1, content, loc))
                    {
                        response.setCode(205);
                        response.addResultData("PWDPOLICY", BERParser.getNumericContent(content, loc));
                        throw new PasswordChangeRequiredException(response, null, null, "User in grace login period");
                    }
                }
                else
                {
                    pwtype = PasswordPolicyControl.RESPONSE_ERROR;
                }

                // The same Number holds either the warning value or the error code, depending on
                // pwtype.
                warning = BERParser.getNumericContent(content, loc);

                response.addResultData("PWDPOLICY", warning);
                response.addResultData("type", pwtype);

                if (pwtype.equals(PasswordPolicyControl.RESPONSE_WARN))
                {
                    Number threshold = dcontrols.getNumberValue("auth.PWD_EXPIRY_FAILURE_THRESHOLD", 0);
                    long nbThreshold = (threshold == null) ? 0 : threshold.longValue();
                    // A threshold of 0 or none disables this check. With threshold 100, a warning
                    // of 40 is under it and throws code 213; a warning of 150 returns normally.
                    if (nbThreshold > 0 && warning.longValue() < nbThreshold)
                    {
                        Logger.FINER.log(this, "PwdPolicy({0}) exceeded age threshold {1}.", new Object[]{warning, threshold});
                        response.setCode(213);
                        throw new PasswordChangeRequiredException(response, null, null, "Password age threshold exceeded");
                    }
                }
                else if (pwtype.equals(PasswordPolicyControl.RESPONSE_ERROR))
                {
                    // Codes 0 to 8 index ERRORS. Code 9 and above give the generic code 403.
                    if (warning.intValue() >= ERRORS.length)
                    {
                        // generic password policy error
                        response.setCode(403);
                        throw new AuthenticationException("Password policy error", null, response, null);
                    }

                    DirectoryServiceException ens = null;
                    // The exception thrown is a new copy of the prebuilt one for this code, with
                    // the code and type added to its own response.
                    ens = com.sun.sgd.directoryservices.core.auth.control.PasswordPolicyControl
                            .newError(warning.intValue());

                    ens.getDirectoryResponse().addResultData("PWDPOLICY", warning);
                    ens.getDirectoryResponse().addResultData("type", pwtype);
                    Logger.FINEST.log(this, "Password policy error {0} ", ens.toString());

                    throw ens;

                }
            }
            else
            {
                /*
                 * Not a warning or error sequence: treat it as a plain
                 * acknowledgement and send back the DirectoryResponse.
                 */

                 Logger.FINER.log(this, "Invalid BER content for PasswordPolicyControl response: {0}", Arrays.toString(content));

            }

        }
        else
        {
            /*
             * this means it is the ACK
             */
            return null;
        }

        // Content that is not a SEQUENCE reaches here, and the response is returned with no result
        // data.
        return response;
    }
}
