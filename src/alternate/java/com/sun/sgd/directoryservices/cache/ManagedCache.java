/*
 * A key-value cache whose entries may each expire at their own time, guarded by the read/write
 * lock it inherits. cacheMap stores each value with its absolute expiry, and timeoutMap groups
 * keys by that expiry, so its first key is the next deadline. The inherited manager thread waits
 * on getTtl and getTimeout, which here report that earliest deadline. With the write lock held, it
 * then calls timedOut, which expires every key due at that instant. put and remove wake the
 * manager when the earliest deadline changes, and they notify CachedObject values.
 */
package com.sun.sgd.directoryservices.cache;

import com.sun.directoryservices.util.Cache;
import com.sun.directoryservices.util.CachedObject;
import com.sun.sgd.directoryservices.core.jmx.CacheManager;
import com.sun.sgd.directoryservices.core.jmx.ManagedBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.NotCompliantMBeanException;

public class ManagedCache<K, V> extends ManagedObject implements ManagedBean, Cache
{
  private static final long serialVersionUID = 6833836215326073951L;

  /**
   * Each value paired with its absolute expiry in ms, or -1 when it never expires.
   */
  private TreeMap<K, ManagedCache<K, V>.ManagedValue<V>> cacheMap;

  /**
   * Ascending order makes firstKey the deadline the manager is waiting for; entries without expiry
   * are never listed here.
   */
  private TreeMap<Long, List<K>> timeoutMap;

  private class ManagedValue<V>
  {
    V      value;
    Long   timeout;

    ManagedValue(V value, Long timeout)
    {
      this.value = value;
      this.timeout = timeout;
    }
  }

  public ManagedCache(String name)
  {
    super(name + " Cache");
    cacheMap = new TreeMap<K, ManagedValue<V>>();
    timeoutMap = new TreeMap<Long, List<K>>();
  }

  /**
   * A negative ttl means the entry never expires; otherwise the expiry is absolute, e.g. now 1000
   * and ttl 500 give 1500. Any existing entry is first removed with notify true, so its old
   * deadline list is cleaned up.
   */
  public void put(K key, V object, long ttl)
  {
    takeWriteLock();
    try
    {
      // ensure not already there
      remove(key, true);

      // determine timeout
      Long timeout = -1L;
      if (ttl >= 0)
        timeout = System.currentTimeMillis() + ttl;

      // add to cache
      ManagedValue<V> managedValue = new ManagedValue<V>(object, timeout);
      cacheMap.put(key, managedValue);

      // manage timeout if supported
      if (timeout >= 0)
      {
        // add to timeout map
        List<K> keys;
        // Keys expiring in the same millisecond share one list.
        if (timeoutMap.containsKey(timeout))
          keys = timeoutMap.get(timeout);
        else
          keys = new ArrayList<K>();
        keys.add(key);
        // If the new deadline is now the earliest, the manager is interrupted so it recomputes a
        // shorter wait; if no manager runs, one is started.
        timeoutMap.put(timeout, keys);

        // start or notify thread as necessary
        if (!isManagerRunning())
          startManager();
        else if (timeout.equals(timeoutMap.firstKey()))
          interruptManager();
      }
    }
    finally
    {
      // The lock is released before objectAdded is called below.
      releaseWriteLock();
    }

    // notify if supported
    if (object instanceof CachedObject)
      ((CachedObject)object).objectAdded(this, key);
  }

  @SuppressWarnings("unchecked")
  public V get(K key)
  {
    this.takeReadLock();
    try
    {
      ManagedValue<V> managedValue;
      managedValue = cacheMap.get(key);
      return managedValue == null ? null : managedValue.value;
    }
    finally
    {
      this.releaseReadLock();
    }
  }

  /**
   * Returns the removed value, or null if the key was absent. notify true reports objectRemoved
   * and false reports objectExpired; timedOut passes false.
   */
  public V remove(K key, boolean notify)
  {
    Object object = null;

    // remove from cache
    takeWriteLock();
    try
    {
      ManagedValue<V> managedValue = cacheMap.remove(key);
      if (managedValue != null)
      {
        // remove from timeout map
        List<K> keys = timeoutMap.get(managedValue.timeout);
        if (keys != null)
        {
          // determine if notify thread necessary
          boolean notifyMgr = false;
          // Checked before the key leaves its list, so the manager is interrupted only when the
          // earliest deadline ends up with no keys.
          if (managedValue.timeout.equals(timeoutMap.firstKey()))
            notifyMgr = true;

          // remove key from list
          if (keys.remove(key) && notifyMgr && keys.isEmpty())
            interruptManager();

          // remove list if empty
          if (keys.isEmpty())
            timeoutMap.remove(managedValue.timeout);
        }

        // retrieve the value
        object = managedValue.value;
      }
    }
    finally
    {
      releaseWriteLock();
    }

    // notify if supported
    if (object instanceof CachedObject)
    {
      if (notify)
        ((CachedObject)object).objectRemoved(this, key);
      else
        ((CachedObject)object).objectExpired(this, key);
    }

    return (V) object;
  }

  public boolean isEmpty()
  {
    this.takeReadLock();
    try
    {
      return cacheMap.isEmpty();
    }
    finally
    {
      this.releaseReadLock();
    }
  }

  public boolean containsKey(K key)
  {
    this.takeReadLock();
    try
    {
      return cacheMap.containsKey(key);
    }
    finally
    {
      this.releaseReadLock();
    }
  }

  public int size()
  {
    this.takeReadLock();
    try
    {
      return cacheMap.size();
    }
    finally
    {
      this.releaseReadLock();
    }
  }

  public Set<K> keySet()
  {
    this.takeReadLock();
    try
    {
      // A copy, so callers can iterate after the read lock is released.
      return new TreeSet<K>(cacheMap.keySet());
    }
    finally
    {
      this.releaseReadLock();
    }
  }

  public void flush()
  {
    this.takeWriteLock();
    try
    {
      // No CachedObject callbacks are made for the cleared entries. With timeoutMap empty,
      // getTimeout returns -1, so the interrupted manager leaves its loop.
      cacheMap.clear();
      timeoutMap.clear();
      if (isBeingManaged() && isManagerRunning())
        interruptManager();
    }
    finally
    {
      this.releaseWriteLock();
    }
  }

  /**
   * Shared by all caches, so bean names stay distinct; each getBeanName call consumes a number.
   */
  protected final static AtomicInteger MBID = new AtomicInteger();

  @Override
  public Object getBean() throws NotCompliantMBeanException
  {
    return new CacheManager(this);
  }

  @Override
  public String getBeanName()
  {
    // Colons become dashes, e.g. "a:b Cache" gives "a-b Cache_0".
    if (name != null)
      return name.replaceAll(":", "-") + "_" + MBID.getAndIncrement();

    return getBeanType() + "_" + MBID.getAndIncrement();
  }

  @Override
  public String getBeanType()
  {
    return "Cache";
  }

//------------------------------------------------------------------------------------------
//                                                                             ManagedObject
//------------------------------------------------------------------------------------------

  @Override
  public boolean isSet()
  {
    this.takeReadLock();
    try
    {
      return cacheMap.size() > 0;
    }
    finally
    {
      this.releaseReadLock();
    }
  }

  @Override
  public boolean hasTimeout()
  {
    this.takeReadLock();
    try
    {
      return timeoutMap.size() > 0;
    }
    finally
    {
      this.releaseReadLock();
    }
  }

  @Override
  public long getTimeout()
  {
    this.takeReadLock();
    try
    {
      // -1 equals NO_TIMEOUT, which ends the manager loop.
      return hasTimeout() ? timeoutMap.firstKey() : -1L;
    }
    finally
    {
      this.releaseReadLock();
    }
  }

  @Override
  public long getTtl()
  {
    this.takeReadLock();
    try
    {
      // Milliseconds until the earliest deadline, e.g. deadline 1500 at time 1200 gives 300;
      // negative once it has passed.
      return getTimeout() > 0 ? getTimeout() - System.currentTimeMillis() : -1L;
    }
    finally
    {
      this.releaseReadLock();
    }
  }

  @Override
  public void timedOut()
  {
    // Runs under the manager's write lock. Taking the whole list out first means each remove below
    // finds no list for the deadline. Every key due is then expired with objectExpired.
    List<K> keys = timeoutMap.remove(getTimeout());

    if (keys == null)
      return;

    // remove each key and notify object
    for (Object key : keys)
      remove((K) key, false);
  }

  @Override
  public void updateTTL(long ttl)
  {
    // ttl is meaningless in a cache
    // timeouts are set per object
  }
}
