/*
 * Adapts an LdapControl to the OpenDS SDK Control interface, forwarding the OID, criticality and
 * encoded value to the wrapped control on every call.
 */
package com.sun.sgd.directoryservices.core.util;

import org.opends.sdk.ByteString;
import org.opends.sdk.controls.Control;

public class OpenDSControlWrapper implements Control {
    private LdapControl control;

    public OpenDSControlWrapper(LdapControl control) {
        this.control = control;
    }

    public String getOID() {
        return control.getID();
    }

    public ByteString getValue() {
        return ByteString.wrap(control.getEncodedValue());
    }

    /**
     * A value is present exactly when the encoded bytes are non-null.
     */
    public boolean hasValue() {
        return (control.getEncodedValue() != null);
    }

    public boolean isCritical() {
        return control.isCritical();
    }
}
