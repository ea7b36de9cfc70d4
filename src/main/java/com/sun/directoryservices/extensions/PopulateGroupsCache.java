/*
 * Looks up the members of each group named at construction through a QueryHelper passed in the
 * call's controls under extended.OP_OBJECT, returning a response built from the construction-time
 * options with each group's members keyed by its name. Any other object is logged and rejected
 * with a ControlConfigException.
 */
package com.sun.directoryservices.extensions;

import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * The extended operation to populate the groups cache for a service
 * 
 */
public class PopulateGroupsCache implements QueryHelper.QueryExtendedOp {

  protected DirectoryControls opControls;
  protected final List<String> groups;

  public PopulateGroupsCache(String[] groupList, DirectoryControls eOptions) {
    // Arrays.asList gives a fixed-size view backed by the caller's array, so later writes to that
    // array change the groups queried.
    this.groups = Arrays.asList(groupList);
    this.opControls = eOptions;
  }

  public DirectoryResponse execute(DirectoryControls controls) throws DirectoryServiceException {
    Object opObj = controls.getValue("extended.OP_OBJECT", 0);
    if (!(opObj instanceof QueryHelper)) {
      ControlConfigException ce = new ControlConfigException("Cache populate failed: Incorrect operation object : " + opObj,
              null, controls.get("extended.OP_OBJECT"));
      Logger.throwing(this, "Incorrect operation object {0} : {1}", new Object[] { opObj, ce } );
      throw ce;
    }

    QueryHelper qOps = (QueryHelper) opObj;
    DirectoryResponse dirs = new DirectoryResponse(opControls);
    Logger.FINEST.log(this, "Populating groups cache");
    for (String group : groups) {
      // Queries use opControls; the call's controls only supply the helper.
      dirs.addResultData(group, qOps.getMembers(group, opControls));
    }
    return dirs;
  }
}
