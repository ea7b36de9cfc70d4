/*
 * Exposes a ManagedCache over JMX as a standard MBean, passing the managed-state, size and flush
 * calls straight to the cache, and logs each flush at INFO level with the cache's bean name.
 */
package com.sun.sgd.directoryservices.core.jmx;

import com.sun.directoryservices.management.CacheMBean;
import com.sun.sgd.directoryservices.cache.ManagedCache;
import com.sun.sgd.directoryservices.util.Logger;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

public class CacheManager extends StandardMBean implements CacheMBean {

    private ManagedCache cache;

    public CacheManager( ManagedCache cache )
    throws NotCompliantMBeanException {
        // StandardMBean checks this class against the CacheMBean interface and throws
        // NotCompliantMBeanException if it does not fit.
        super(CacheMBean.class);
        this.cache = cache;
    }

    @Override
    public boolean isManaged() {
        return cache.isBeingManaged();
    }

    @Override
    public int getSize() {
        return cache.size();
    }

    @Override
    public void flush() {
        cache.flush();
        Logger.INFO.log(this, "Flushed {0} cache via MBean", cache.getBeanName() );
    }

}
