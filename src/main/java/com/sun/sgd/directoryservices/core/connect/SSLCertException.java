package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.service.DirectoryServiceException;

import java.security.cert.Certificate;
import java.util.List;

/**
 * SSLCertException carries a collection of offending
 * <code>java.security.cert.Certificate</code>'s.
 *
 * <code>Certificate</code>s are sent to the client via this exception object.
 * (The caller is free to parse out the Issuer from the <code>Certificate</code> objects safely.)
 *
 */
public class SSLCertException extends DirectoryServiceException {

    /**
     * A list of offending certificates
     */
    private List<? extends Certificate> certs;

    /**
     * Constructor requiring a list that represents the certificates
     * in error during SSL handshaking.
     *
     * @param msg             Message to be logged / handled by this Exception
     * @param rootCause       underlying exception
     * @param offendingCerts  List of Certificates in error
     */
    public SSLCertException(String msg, Throwable rootCause, List<? extends Certificate> offendingCerts) {
        super(msg, rootCause);
        // Stored as passed, without a copy or null check, so getCerts returns exactly what the
        // thrower supplied.
        certs =  offendingCerts;
    }

    /**
     * Returns a list of <code>Certificate</code>s that have failed.
     *
     * @return list of offending <code>Certificate</code> objects
     */
    public List<? extends Certificate> getCerts() {
        // Callers get the same list object, not a copy.
        return certs;
    }
}
