/*
 * Rebuilds the group cache: a QueryGroupCacheTask on the QueryHelper from extended.OP_OBJECT lists
 * the cached group names, each group's members are fetched again with dir-cache.SKIP_CACHE set and
 * valid names added to a new GroupCache, and a SwitchGroupCacheTask is then given that cache. The
 * response maps each group name to its full member list.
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
 * The extended operation to refresh the groups cache for a service
 * 
 */
public class RefreshGroupsCache implements QueryHelper.QueryExtendedOp {

  protected DirectoryControls opControls;

  public RefreshGroupsCache(DirectoryControls eOptions) {
    this.opControls = eOptions;
  }

  public DirectoryResponse execute(DirectoryControls controls) throws DirectoryServiceException {
    Object opObj = controls.getValue("extended.OP_OBJECT", 0);
    if (!(opObj instanceof QueryHelper)) {
      throw new ControlConfigException("Cache refresh: Incorrect operation object : " + opObj,
              null, controls.get("extended.OP_OBJECT"));
    }

    QueryHelper qOps = (QueryHelper) opObj;
    DirectoryResponse dirs = new DirectoryResponse(opControls);
    QueryHelper.QueryGroupCacheTask task = qOps.new QueryGroupCacheTask();
    DirectoryResponse gResponse = task.execute(opControls);
    // The task must supply the group names as a String array under this key; the loop below reads
    // it directly.
    String[] cachedGroups = (String[])gResponse.getResultData("search.CACHED_GROUPS");

    GroupCache groupCache = new GroupCache(qOps.getService().getGlobalControls());
    Logger.FINEST.log(this,"Populating new groups cache");
    // The flag goes into opControls itself, so it stays set for later uses of the same options
    // object.
    opControls.add("dir-cache.SKIP_CACHE", true);
    for (String groupName : cachedGroups) {
      String[] members = qOps.getMembers(groupName, opControls);
      for (String member : members) {
        // a short name is listed but not cached
        if (qOps.isValidName(member)) {
          groupCache.addAsMember(member, groupName);
        }
      }
      dirs.addResultData(groupName, members);
    }
    // Copying keeps the caller's controls, which still hold the QueryHelper, unchanged when the
    // new cache replaces extended.OP_OBJECT.
    DirectoryControls switchControls = new DirectoryControls(controls);
    switchControls.add("extended.OP_OBJECT", groupCache);
    QueryHelper.SwitchGroupCacheTask switcher = qOps.new SwitchGroupCacheTask();
    switcher.execute(switchControls);
    
    return dirs;
  }
}
