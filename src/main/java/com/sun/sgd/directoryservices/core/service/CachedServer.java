/*
 * Logs cache events for server entries at the finest level, one message each for addition, expiry
 * and removal, with the entry and the cache passed as the two message arguments.
 */
package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.util.Cache;
import com.sun.directoryservices.util.CachedObject;
import com.sun.sgd.directoryservices.util.Logger;

/**
 * Logs cache events of servers.
 */
public class CachedServer implements CachedObject {
    
    public void objectAdded(Cache cache, Object obj) {        
        Logger.FINEST.log(this, "Server {0} added to cache {1}", new Object[]{obj, cache});
    }
    
    /**
     * Only logs; it neither removes nor replaces the expired entry.
     */
    public void objectExpired(Cache cache, Object obj) {        
        Logger.FINEST.log(this, "Server {0} in cache {1} has expired", new Object[]{obj, cache});
    }
    
    public void objectRemoved(Cache cache, Object obj) {
        Logger.FINEST.log(this, "Server {0} removed cache {1}", new Object[]{obj, cache});
    }
}
