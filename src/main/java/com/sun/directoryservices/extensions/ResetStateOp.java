/*
 * Resets a GenericDirectoryService passed in the call's controls under extended.OP_OBJECT: its
 * per-service state is cleared, it is disconnected, global state is optionally flushed, and it
 * reconnects with the same controls. Any other object fails with a ControlConfigException carrying
 * that control.
 */
package com.sun.directoryservices.extensions;

import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.service.ServiceMap;
import com.sun.sgd.directoryservices.core.service.ServiceState;
import com.sun.sgd.directoryservices.util.Logger;

public class ResetStateOp implements DirectoryService.ServiceExtendedOp {

  /** Flag to reset the global state (flush) */
  public static final String GLOBAL_RESET = "resetstate.GLOBAL_RESET";

  public DirectoryResponse execute(DirectoryControls controls) throws DirectoryServiceException {
    Object opObj = controls.getValue("extended.OP_OBJECT", 0);
    if (!(opObj instanceof GenericDirectoryService)) {
      throw new ControlConfigException("State reset failed: Incorrect operation object : " + opObj,
              null, controls.get("extended.OP_OBJECT"));
    }
    GenericDirectoryService oService = (GenericDirectoryService) opObj;
    Logger.FINEST.log(this, "Resetting state for {0}", oService);
    ServiceState svcState = ServiceMap.getInstance().getState(oService.getServiceId());
    // The state is gone when another service's global reset has flushed it already.
    if (svcState != null) {
      svcState.resetState();
    }
    oService.disconnect();
    // isSet needs exactly one Boolean true value: add(GLOBAL_RESET, true) triggers the flush,
    // while add(GLOBAL_RESET, "true") or two values such as true and false do not.
    if (controls.isSet(GLOBAL_RESET)) {
      Logger.FINEST.log(this, "Resetting global state");
      ServiceMap.getInstance().flush();
      Logger.FINEST.log(this, "Global state reset");
      Logger.FINEST.log(this, "Clearing global down server cache");
      ServiceState.resetDownServerCache();
      Logger.FINEST.log(this, "Down server cache cleared");
    }
    // Reconnecting comes last, after disconnect and any global flush, so connect runs against the
    // already-cleared state.
    oService.connect(controls);
    Logger.FINEST.log(this, "State reset for {0}", oService);
    return new DirectoryResponse(DirectoryResponse.SUCCESS, controls);
  }
}
