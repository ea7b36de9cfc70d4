package com.sun.directoryservices.util;

import com.sun.sgd.directoryservices.cache.ManagedCache;
import com.sun.sgd.directoryservices.core.jmx.MBeanRegistrar;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Set;

/**
 * A simple object cache.  Its parameters set an expiration timeout for
 * objects in the cache, a maximum cache size and a cache id.
 *
 */
public class CacheMap<K,V> implements Serializable {
  private static final long serialVersionUID = -6014658290704488179L;

  public static final String CACHE_TIMEOUT = "cache.CACHE_TIMEOUT";
  public static final String MAX_CACHE_SIZE = "cache.MAX_CACHE_SIZE";
  public static final String CACHE_ID = "cache.CACHE_ID";

  public static final String CONTROL_PREFIX = "cache";

  public static final long DEFAULT_TIMEOUT = 1800; // Cache timeout of 30min.

  protected ManagedCache<K,V> cache;

  protected Hashtable<String,Object> environment;


  //
  // Constructors
  //

  /**
   * Simple constructor. Default timeout of 30 minutes.
   */
  public CacheMap() {
    // An empty env gives the 1800-second default timeout and a hash-code id.
    this(new Hashtable<String,Object>());
  }

  /**
   * Setup a new Cache given an environment Hashtable containing Cache
   * properties.
   *
   * @param env the environment
   * @exception CacheConfigurationException if a problem occurs while configuring the cache.
   */
  public CacheMap(Hashtable<String,Object> env) {
    initEnvironment(env);
    initCache(environment);
  }


  //
  // Public Methods
  //

  /**
   * Add additional parameter to this cache.
   */
  public void addToEnvironment(String key, Object value) {
    environment.put(key, value);
  }

  /**
   * Get the environment bindings of this CacheMap.
   */
  public Hashtable<String,Object> getEnvironment() {
    // A copy is returned, so callers cannot alter the live environment.
    return new Hashtable<String,Object>(environment);
  }

  /**
   * Checks to see if the specified key is in the <code>CacheMap</code>.
   */
  public boolean containsKey(K key) {
    return cache.containsKey(key);
  }

  /**
   * Remove the specified key from the cache.  This method does nothing if
   * the key is not in the cache.
   */
  public void expire(K key) {
    // removed=false makes a CachedObject value receive objectExpired. remove() passes true, which
    // gives objectRemoved.
    cache.remove(key, false);
  }

  /**
   * Clears the cache.
   */
  public void flush() {
    cache.flush();
  }

  /**
   * Retrieve the specified key from the cache.  This method returns null
   * if the key is not in the cache.
   */
  public V get(K key)
    throws Exception
  {
    return cache.get(key);
  }

  /**
   * Checks to see if cache is empty.
   */
  public boolean isEmpty()
  {
    return cache.isEmpty();
  }

  /**
   * Puts a new key/value pair into the cache and sets the timeout for it
   * using the cache defaults.
   *
   * @param key the key
   * @param value the value to be cached
   */
  public void put(K key, V value)
    throws Exception
  {
    if (key == null) {
      throw new CacheModificationException("Key cannot be null");
    }
    // The timeout is read on every put, so addToEnvironment changes apply only to later entries.
    cache.put(key, value, getTimeout(environment));
  }

  /**
   * Puts a new key/value pair into the cache and sets the timeout for it
   * using a hashtable, overriding the cache defaults.
   *
   * @param key the key
   * @param value the value to be cached
   * @param env the hashtable specifying the params to use
   * @throws Exception if the key is null
   */
  public void put(K key, V value, Hashtable env)
    throws Exception
  {
    if (key == null) {
      throw new CacheModificationException("Key cannot be null");
    }
    // Only the timeout is taken from env. If env has none, the instance default applies.
    cache.put(key, value, getTimeout(env));
  }

  /**
   * Get size of cache.
   *
   * @return size returns the current size of the cache
   */
  public int size() {
    return cache.size();
  }

  /**
   * Removes the entry from the cache.
   */
  public V remove(K key)
  {
    return cache.remove(key, true);
  }

  /**
   * Returns the <code>Set</code> of keys contained in the <code>CacheMap</code>.
   *
   * @return Set containing the keys contained in this <code>CacheMap</code>.
   */
  public Set<K> keySet()
  {
    return cache.keySet();
  }


  //
  // Protected Methods
  //

  protected long getTimeout(Hashtable env) {
    Object timeout = env.get(CACHE_TIMEOUT);
    // initEnvironment always stores a timeout, so a per-call env without one falls back to the
    // instance default.
    if (timeout == null) timeout = environment.get(CACHE_TIMEOUT);

    long lTimeout;
    if (timeout instanceof Number) {
      lTimeout = ((Number) timeout).longValue();
    } else if (timeout instanceof String) {
      lTimeout = Long.valueOf((String)timeout);
    } else throw new CacheConfigurationException("Invalid timeout type: " + timeout);

    // A negative value reaches ManagedCache.put unscaled, which stores it as -1 and never expires
    // the entry. Zero makes the entry due at once.
    if (lTimeout <= 0)
      return lTimeout; // timeout of zero is valid (no cache), negative means cache forever

    // Positive timeouts are kept in seconds and returned in milliseconds, e.g. the default 1800
    // becomes 1,800,000.
    return (lTimeout * 1000); // convert to ms
  }

  /**
   * (Re)creates the cache, named by the CACHE_ID of env, and registers it for management in place
   * of the one before.
   */
  protected void initCache(Hashtable<String,Object> env) {
    if (cache != null) {
      MBeanRegistrar.unregister(cache);
      cache.flush();
    }
    cache = new ManagedCache<K,V>(String.valueOf(env.get(CACHE_ID)));
    MBeanRegistrar.register(cache);
  }

  protected void initEnvironment(Hashtable<String,Object> env) {
    if (env == null)
      env = new Hashtable<String,Object>();
    if (environment == null)
      environment = new Hashtable<String,Object>();

    if (!env.containsKey(CACHE_TIMEOUT)) {
      environment.put(CACHE_TIMEOUT, DEFAULT_TIMEOUT);
    } else {
      Object timeout = env.get(CACHE_TIMEOUT);

      long lTimeout;
      if (timeout instanceof String) {
        lTimeout = Long.valueOf((String)timeout);
      } else if (timeout instanceof Number) {
        lTimeout = ((Number) timeout).longValue();
      } else throw new CacheConfigurationException("Invalid timeout type: " + timeout);

      // String and Number timeouts are stored as Long, so getTimeout later finds a Number. A
      // non-numeric String throws NumberFormatException.
      environment.put(CACHE_TIMEOUT, lTimeout);
    }

    if (!env.containsKey(CACHE_ID)) {
      // The instance hash code is used when no id is supplied. It is not guaranteed unique.
      environment.put(CACHE_ID, Integer.toString(hashCode()));

    } else {
      environment.put(CACHE_ID, env.get(CACHE_ID));
    }

    Object maxSize = env.get(MAX_CACHE_SIZE);
    if (maxSize != null) {
      int iMaxCacheSize;
      if (maxSize instanceof String) {
        iMaxCacheSize = Integer.valueOf((String)maxSize);
      } else if (maxSize instanceof Number) {
        iMaxCacheSize = ((Number)maxSize).intValue();
      } else {
        throw new CacheConfigurationException("Invalid max_size type: " + maxSize);
      }
      if (iMaxCacheSize <= 0) {
        throw new CacheConfigurationException("Invalid zero or negative max_size value: " + iMaxCacheSize);
      }
      // The original value, String or Number, is stored rather than the parsed int.
      environment.put(MAX_CACHE_SIZE, maxSize);
    }
  }

}
