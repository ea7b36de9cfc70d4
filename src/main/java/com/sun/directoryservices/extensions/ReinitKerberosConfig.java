/*
 * Marks both the Kerberos authentication and connection configurations as needing reinitialization
 * through static calls, taking no operation object from the controls.
 */
package com.sun.directoryservices.extensions;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.DirectoryServiceContext;
import com.sun.sgd.directoryservices.core.auth.KrbAuthConfig;
import com.sun.sgd.directoryservices.core.connect.KrbConnectConfig;
import com.sun.sgd.directoryservices.util.Logger;

public class ReinitKerberosConfig extends DirectoryServiceContext.ContextExtendedOp {

  @Override
  public DirectoryResponse execute(DirectoryControls controls) throws DirectoryServiceException {
    Logger.FINEST.log(this, "Marking kerberos config as needed reinit");
    KrbAuthConfig.krbReinitRequired(true);
    KrbConnectConfig.krbReinitRequired(true);
    Logger.FINEST.log(this, "Kerberos config will be reinited on next usage.");
    // The response wraps the call's controls alone, with no status argument and no merged options.
    return new DirectoryResponse(controls);
  }
}
