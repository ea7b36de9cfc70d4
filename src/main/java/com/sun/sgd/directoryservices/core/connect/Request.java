package com.sun.sgd.directoryservices.core.connect;

import com.sun.sgd.directoryservices.core.util.LdapControl;

/**
 * Request represents a generic Directory operation(<code>Type</code>).
 * A request may optionally carry <code>Control</code> objects.
 */
public abstract class Request {

    /**
     * Directory operations supported by the Connector based services.
     */
    public enum Type {
        /**
         * Each constant carries a lowercase name that toString returns, so SEARCH prints "search".
         */
        SEARCH ("search"),
        LOOKUP ("lookup"),
        DELETE ("delete"),
        ADD    ("add"),
        MODIFY ("modify"),
        COMPARE ("compare"),
        EXTENDED ("extended");
        private String toString;

        Type(String s) {
            toString = s;
        }

        public String toString() {
            return toString;
        }
    }

    /**
     * The Directory operation this request represents
     */
    private final Type type;

    /**
     * Any controls this Request is carrying.
     */
    private final LdapControl[] controls;

    /**
     *
     * @param requestType The Directory operation this <code>Request</code> will perform
     * @param controls <code>Control</code> objects that belong to this request.
     */
    public Request(Type requestType, LdapControl[] controls) {
        type = requestType;
        // The array is stored as passed, not copied, so later changes by the caller show through
        // getControls. Null is stored as an empty array.
        this.controls = (controls == null) ? new LdapControl[0] : controls;
    }

    /**
     * To be used when a Request has no <code>Control</code> objects that belong
     * to it.
     *
     * @param requestType The <code>Directory</code> operation this <code>Request</code>
     * will perform
     */
    public Request(Type requestType) {
        type = requestType;
        // Requests built this way return an empty array from getControls.
        controls = new LdapControl[0];
    }


    /**
     * Method indicating the <code>Directory</code> operation this
     * <code>Request</code> will perform.
     *
     * @return a Type indicating Directory operation to be performed
     */
    public final Type getType() {
        return type;
    }

    /**
     * Debug method for retrieving the type of Directory operation
     * this <code>Request</code> object will perform.
     *
     * @return name of the operation.
     */
    public String toString() {
        return type.toString();
    }

    /**
     * Returns an array containing <code>Control</code> objects attached
     * to this request.
     *
     * @return all controls of this Request
     */
    public LdapControl[] getControls() {
        // Returns the stored array itself, never null.
        return controls;
    }
}
