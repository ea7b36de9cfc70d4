/*
 * Adapts an LdapControl to the OpenDS SDK Control interface by forwarding its OID, criticality and
 * encoded value.
 */
package com.sun.sgd.directoryservices.core.util;

import org.opends.sdk.ByteString;
import org.opends.sdk.controls.Control;

public class OpenDSControlWrapper implements Control {

    private LdapControl control;
    
    public OpenDSControlWrapper(LdapControl control){
        this.control = control;
    }
    
    @Override
    public String getOID() {
        return control.getID();
    }

    @Override
    public ByteString getValue() {
        return ByteString.wrap(control.getEncodedValue());
    }

    @Override
    public boolean hasValue() {
        // A value is reported only when the encoded value is non-null.
        return control.getEncodedValue() != null;
    }

    @Override
    public boolean isCritical() {
        return control.isCritical();
    }
    
}
