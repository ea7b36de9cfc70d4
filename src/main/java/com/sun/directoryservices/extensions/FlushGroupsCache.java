/*
 * Flushes a group cache passed in the call's controls under extended.OP_OBJECT and answers SUCCESS
 * with the construction-time options merged with those controls. Any other object, including none,
 * fails with a ControlConfigException carrying that control.
 */
package com.sun.directoryservices.extensions;

import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.cache.GroupCache;
import com.sun.sgd.directoryservices.util.Logger;

/**
 * The extended operation to flush the groups cache for a service
 * 
 */
public class FlushGroupsCache implements QueryHelper.GroupsCacheExtendedOp {

  protected DirectoryControls opControls;

  public FlushGroupsCache(DirectoryControls eOptions) {
    this.opControls = eOptions;
  }

  public DirectoryResponse execute(DirectoryControls controls) throws DirectoryServiceException {
    Object opObj = controls.getValue("extended.OP_OBJECT", 0);
    if (!(opObj instanceof GroupCache)) {
      throw new ControlConfigException("Cache flush failed: Incorrect operation object : " + opObj,
              null, controls.get("extended.OP_OBJECT"));
    }

    GroupCache oCache = (GroupCache) opObj;
    Logger.FINEST.log(this, "Flushing groups cache");
    oCache.flush();
    Logger.FINEST.log(this, "Successfully flushed groups cache");
    // merge lets the call's controls override opControls, and returns opControls itself, not a
    // copy, when the call's controls are empty.
    return new DirectoryResponse(DirectoryResponse.SUCCESS, opControls.merge(controls));
  }
}
