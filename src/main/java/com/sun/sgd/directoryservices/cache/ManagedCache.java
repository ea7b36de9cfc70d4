package com.sun.sgd.directoryservices.cache;

import com.sun.directoryservices.util.Cache;
import com.sun.directoryservices.util.CachedObject;
import com.sun.sgd.directoryservices.core.jmx.CacheManager;
import com.sun.sgd.directoryservices.core.jmx.ManagedBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.NotCompliantMBeanException;

/**
 * Expiring cache built on two TreeMaps: one maps keys to values, the other maps absolute expiry
 * times in ms to the keys due then. Keys need a natural ordering. A single daemon thread waits for
 * the earliest expiry. Every method takes the object monitor before masterLock; keep that order.
 */
public class ManagedCache<K,V>
  implements Cache, Runnable, Serializable, ManagedBean
{

  //
  // Variables
  //

  static final long serialVersionUID = 5200810057747978526L;

  private String name;
  /**
   * Transient: after deserialization no manager runs until the next expiring put.
   */
  private transient Thread manager;
  private TreeMap<K,Entry<V>> cacheMap;
  private TreeMap<Long,List<K>> timeoutMap;
  private boolean beingManaged = true;
  private ReentrantReadWriteLock masterLock = new ReentrantReadWriteLock();


  //
  // Constructors
  //

  public ManagedCache(String name) {
    this.name = name;
    cacheMap = new TreeMap<K,Entry<V>>();
    timeoutMap = new TreeMap<Long,List<K>>();
    manager = null; // Do not start thread until key added
  }


  //
  // Cache <--> Manager Methods
  //

  // Should only be called by a method holding the master lock.
  protected synchronized void startManager() {
    takeWriteLock();
    try {
      // At most one live manager, and none while management is off. A manager that died in a
      // callback is replaced.
      if ((manager != null && manager.isAlive()) || !isBeingManaged()) return;
      manager = new Thread(this, name + " Cache");
      // Daemon, so it does not keep the JVM alive.
      manager.setDaemon(true);
      manager.start();
    } finally {
      releaseWriteLock();
    }
  }


  //
  // Runnable Interface
  //

  public synchronized void run() {
    // Synchronized so that wait() can be called. wait releases the monitor, which lets put and
    // remove run and interrupt this thread to cut the sleep short.
    while (!timeoutMap.isEmpty() && isBeingManaged()) {
      // Ensure we start with a fresh slate.
      Thread.interrupted();

      // Find out how long to wait
      long timeout = timeoutMap.firstKey();
      long spanOfTime = timeout - System.currentTimeMillis();
      if (spanOfTime > 0) {
        try {
          // Did we get interrupted?. If so, restart loop.
          if (Thread.interrupted()) {
            continue;
          }
          wait(spanOfTime);
        } catch (InterruptedException ignore) {
          // Restart loop.
          continue;
        }
      }

      if (!isBeingManaged()) continue;

      takeWriteLock();
      try {
        // Only purge if timeout is not in the future
        if (timeout > System.currentTimeMillis()) continue;
        List<K> entries = timeoutMap.remove(timeout);
        // Null when another thread removed the whole bucket during the wait.
        if (entries == null) continue;

        for (K key : entries) {
          // entries was already taken out of timeoutMap, so remove() finds no list for this time
          // and leaves the list being iterated alone. objectExpired callbacks run here with the
          // monitor and the write lock still held.
          remove(key, false);
        }
      } finally {
        releaseWriteLock();
      }
    }

    // Reset manager when queue is empty or management stops.
    manager = null;
  }


  //
  // Public Methods
  //

  /**
   * Puts a new key/value pair into the cache with the given timeout.
   *
   * @param key the key
   * @param value the value to be cached
   * @param timeout the timeout in ms, negative for no expiry
   */
  @SuppressWarnings("unchecked") 
  public void put(K key, V value, long timeout)
  {
    synchronized (this) {
      takeWriteLock();
      try {
        // Override any existing value
        remove(key, true);

        // Absolute expiry: a timeout of 1,800,000 at time T gives T+1,800,000. 0 makes the entry
        // due at once, and -1 marks no expiry.
        Long time = (timeout >= 0) ? System.currentTimeMillis() + timeout : -1L;
        Entry<V> object = new Entry<V>(value, time);
        cacheMap.put(key, object);

        // Setup ordered map of timeouts so the manager thread can expire them; a negative time
        // never expires.
        if (time >= 0) {
          List<K> timeoutEntries;
          // Several keys can share the same millisecond.
          if (timeoutMap.containsKey(time)) {
            timeoutEntries = timeoutMap.get(time);
          } else {
            timeoutEntries = new ArrayList<K>();
          }
          timeoutEntries.add(key);
          timeoutMap.put(time, timeoutEntries);

          // Start a manager (or let manager know about new timeout)
          if (manager != null && manager.isAlive()) {
            if (time.equals(timeoutMap.firstKey())) {
              manager.interrupt();
            }
          } else {
            // startManager re-enters the monitor and the write lock already held here, which both
            // allow.
            startManager();
          }
        }
      } finally {
        releaseWriteLock();
      }
    }

    // Call object callbacks.
    if (value instanceof CachedObject) {
      ((CachedObject)value).objectAdded(this, key);
    }
  }

  /**
   * Retrieve the specified key from the cache.  This method returns null
   * if the key is not in the cache.
   */
  public V get(K key) {
    Entry<V> object;
    takeReadLock();
    try {
      object = cacheMap.get(key);
      if ( object == null ) {
        return null;
      }
    } finally {
      releaseReadLock();
    }

    return object.value;
  }

  /**
   * Removes the entry from the cache.
   *
   * Calls objectRemoved on a CachedObject value if removed is true,
   * objectExpired otherwise.
   */
  public V remove(K key, boolean removed)
  {
    V value=null;
    synchronized (this) {
      takeWriteLock();
      try {
        Entry<V> object = cacheMap.remove(key);
        if (object != null) {
          // Entries with no expiry have timeout -1 and no list here.
          List<K> keys = timeoutMap.get(object.timeout);
          if (keys != null) {
            boolean first = object.timeout.equals(timeoutMap.firstKey());
            if (keys.remove(key) && first && keys.isEmpty() && manager != null) {
              manager.interrupt();
            }
            if (keys.isEmpty()) {
              // No more keys--remove the whole timeoutMap entry
              timeoutMap.remove(object.timeout);
            }
          }
          value = object.value;
        }
      } finally {
        releaseWriteLock();
      }
    }

    // Callbacks run after this method's own lock hold ends. When called from put or run, the
    // caller still holds the monitor and the write lock.
    if (value instanceof CachedObject) {
      if (removed) {
        ((CachedObject)value).objectRemoved(this, key);
      } else {
        ((CachedObject)value).objectExpired(this, key);
      }
    }

    return value;
  }

  /**
   * Checks to see if cache is empty.
   */
  public boolean isEmpty()
  {
    takeReadLock();
    try {
      return cacheMap.isEmpty();
    } finally {
      releaseReadLock();
    }
  }

  /**
   * Checks to see if cache contains key.
   */
  public boolean containsKey(K key)
  {
    takeReadLock();
    try {
      return cacheMap.containsKey(key);
    } finally {
      releaseReadLock();
    }
  }

  /**
   * Get size of cache.
   *
   * @return size returns the current size of the cache
   */
  public int size() {
    takeReadLock();
    try {
      return cacheMap.size();
    } finally {
      releaseReadLock();
    }
  }

  public Set<K> keySet()
  {
    takeReadLock();
    try {
      // Snapshot copy, so callers can iterate without the lock.
      return new TreeSet<K>(cacheMap.keySet());
    } finally {
      releaseReadLock();
    }
  }

  public boolean isBeingManaged()
  {
    takeReadLock();
    try {
      return beingManaged;
    } finally {
      releaseReadLock();
    }
  }

  public synchronized void setBeingManaged(boolean b) {
    // If already in the prescribed state, do nothing.
    if (b == isBeingManaged()) {
      return;
    }

    takeWriteLock();
    try {
      if ( isBeingManaged() ) {

        beingManaged = false;
        if ( manager != null ) {
          // The woken manager sees management off and exits.
          manager.interrupt();
        }
      } else {

        beingManaged = true;
        if ( cacheMap.size() > 0 ) {
          // If no entry expires, the new thread exits at once.
          startManager();
        }
      }
    } finally {
      releaseWriteLock();
    }
  }

  public synchronized void flush()
  {
    takeWriteLock();
    try {
      // No callbacks are fired for the cleared entries.
      cacheMap.clear();
      timeoutMap.clear();
      if ( isBeingManaged() && manager != null ) {
        // The woken manager finds timeoutMap empty and exits.
        manager.interrupt();
      }
    } finally {
      releaseWriteLock();
    }
  }


  //
  // Locking Methods
  //

  public void takeReadLock() {
    masterLock.readLock().lock();
  }

  public void releaseReadLock() {
    masterLock.readLock().unlock();
  }

  /**
   * ReentrantReadWriteLock cannot upgrade a read lock. Calling this while holding the read lock
   * blocks forever.
   */
  public void takeWriteLock() {
    masterLock.writeLock().lock();
  }

  public void releaseWriteLock() {
    masterLock.writeLock().unlock();
  }


  //
  // ManagedBean interface Methods
  //

  public String getBeanType() {
    return "Cache";
  }

  private static final AtomicInteger MBID = new AtomicInteger();

  private String beanName;

  public synchronized String getBeanName() {
    // The counter value is taken once, so every call returns the name the bean was registered
    // under.
    if (beanName == null) {
      beanName = ((name != null) ? name.replaceAll(":", "-") : getBeanType())
          + "_" + MBID.getAndIncrement();
    }
    return beanName;
  }

  public Object getBean() throws NotCompliantMBeanException {
    return new CacheManager(this);
  }

  // Cached value with its expiry time, serialized with the cache
  private static class Entry<V> implements Serializable {

    static final long serialVersionUID = 1L;

    V value;
    Long timeout;

    Entry(V value, Long timeout) {
      this.value = value;
      this.timeout = timeout;
    }
  }
}
