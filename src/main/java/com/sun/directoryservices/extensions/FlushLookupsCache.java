/*
 * Flushes the lookup cache of a GenericDirectoryService passed in the call's controls under
 * extended.OP_OBJECT, then answers SUCCESS with the construction-time options merged with those
 * controls. Any other object, or none, fails with a ControlConfigException carrying that control.
 */
package com.sun.directoryservices.extensions;

import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.Logger;

/**
 * The extended operation to flush the lookups cache for a service
 * 
 */
public class FlushLookupsCache implements DirectoryService.ServiceExtendedOp {

  protected DirectoryControls opControls;

  public FlushLookupsCache(DirectoryControls eOptions) {
    this.opControls = eOptions;
  }

  public DirectoryResponse execute(DirectoryControls controls) throws DirectoryServiceException {
    // getValue yields null for an absent control, and null fails the instanceof test below.
    Object opObj = controls.getValue("extended.OP_OBJECT", 0);
    if (!(opObj instanceof GenericDirectoryService)) {
      throw new ControlConfigException("Cache flush failed: Incorrect operation object : " + opObj,
              null, controls.get("extended.OP_OBJECT"));
    }

    GenericDirectoryService oService = (GenericDirectoryService) opObj;
    Logger.FINEST.log(this, "Flushing lookups cache for {0}", oService);
    oService.getLookupCache().flush();
    Logger.FINEST.log(this, "Successfully flushed lookups cache for {0}", oService);
    // The call's controls win over opControls; with empty call controls merge hands back
    // opControls itself.
    return new DirectoryResponse(DirectoryResponse.SUCCESS, opControls.merge(controls));
  }
}
