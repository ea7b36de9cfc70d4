package com.sun.sgd.directoryservices.cache;

import com.sun.directoryservices.util.Timeoutable;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds one object with one absolute timeout. A daemon manager thread waits for that time and then
 * calls timedOut.
 */
public class ManagedObject<T> implements Runnable, Serializable
{
  private static final long      serialVersionUID = 6263052775462712041L;

  public static final long       NO_TIMEOUT      = -1;

  private boolean                beingManaged    = true;

  /**
   * Not serialized. Null means no manager thread exists.
   */
  private transient Thread       manager         = null;

  private ReentrantReadWriteLock masterLock      = new ReentrantReadWriteLock();

  /**
   * The manager holds this monitor for its whole run and gives it up only inside wait.
   * startManager and setBeingManaged block until it is waiting or has exited. An empty array, so
   * that it is serialized with this object.
   */
  private final Object           MANAGER_LOCK    = new Object[0];

  protected String               name;

  protected T                    object          = null;

  /**
   * Absolute expiry in ms, or NO_TIMEOUT. Volatile, so the manager sees what updateTTL writes.
   */
  private volatile long          timeout         = NO_TIMEOUT;

  protected ManagedObject(String name)
  {
    this.name = name;
  }

  public ManagedObject(String name, T object)
  {
    this.name = name;
    this.object = object;
  }

  public boolean isBeingManaged()
  {
    this.takeReadLock();
    try
    {
      return beingManaged;
    }
    finally
    {
      this.releaseReadLock();
    }
  }

  @Override
  public void run()
  {
    // synchronize on the manager
    // main thread can not reset thread without gaining lock
    synchronized (MANAGER_LOCK)
    {
      // loop while a timeout is set, even one that has already passed
      while ((getTimeout() != NO_TIMEOUT) && isBeingManaged())
      {
        // clear any waiting interrupts
        Thread.interrupted();

        // wait until TTL is reached
        long ttl = getTtl();

        // wait(0) would wait indefinitely, so wait is only called for a positive ttl.
        if (ttl > 0)
        {
          try
          {
            // if interrupted, continue in loop for re-evaluation
            if (Thread.interrupted())
              continue;

            // An interrupt ends the wait early, and the loop re-reads the timeout.
            MANAGER_LOCK.wait(ttl);

          } // interrupt either means object is gone or value was updated
          catch (InterruptedException e)
          {
            continue;
          }
        } // no timeout is set
        else if (getTimeout() == NO_TIMEOUT)
        {
          // Loops back so the while condition sees there is no timeout and the thread exits.
          continue;
        }

        // check that object is still being managed
        // if it has been taken out, re-loop
        if (!isBeingManaged())
          continue;

        // if still at timeout, remove
        takeWriteLock();
        try
        {
          long timeout = getTimeout();

          // The timeout may have been cleared or moved later between the wait and taking the lock.
          if ((timeout == NO_TIMEOUT) || (timeout > System.currentTimeMillis()))
            continue;

          // Subclass overrides run with the write lock held. The timeout is spent, unless
          // timedOut set a new one.
          timedOut();
          if (this.timeout == timeout)
            this.timeout = NO_TIMEOUT;
        }
        finally
        {
          releaseWriteLock();
        }
      }

      // reset thread before exiting
      manager = null;
    }
    // A timeout set while this manager was leaving its loop gets a new manager.
    if ((getTimeout() != NO_TIMEOUT) && isBeingManaged())
      startManager();
  }

  protected void timedOut()
  {
    // default behavior is to notify if timeoutable
    if (getObject() instanceof Timeoutable)
      ((Timeoutable) getObject()).timedOut(getObject());
  }

  protected boolean isManagerRunning()
  {
    return manager != null && manager.isAlive();
  }

  protected void interruptManager()
  {
    if (isManagerRunning())
      manager.interrupt();
  }

  public void setBeingManaged(boolean managed)
  {
    // lock thread manager from going away under us
    synchronized (MANAGER_LOCK)
    {
      // check for currency
      if (managed == isBeingManaged())
        return;

      takeWriteLock();
      try
      {
        // take the object update lock

        if (isBeingManaged())
        {
          // being removed from management
          beingManaged = false;
          // The interrupt wakes the manager so it sees beingManaged is false and exits.
          if (manager != null)
            manager.interrupt();
        }
        else
        {
          // being added to management
          beingManaged = true;
          if (isSet())
            startManager();
        }
      }
      finally
      {
        releaseWriteLock();
      }
    }
  }

  /**
   * Does nothing if a manager thread is already referenced or the object is unmanaged. The thread
   * is a daemon, so it does not keep the JVM alive.
   */
  protected void startManager()
  {
    // lock thread manager from going away under us
    synchronized (MANAGER_LOCK)
    {
      takeWriteLock();
      try
      {
        // have a fail safe to prevent 2+ managers getting in here
        // should never happen
        if (manager != null)
          return;

        // recheck managed status
        if (!isBeingManaged())
          return;

        manager = new Thread(this, name + " Manager");
        manager.setDaemon(true);
        manager.start();
      }
      finally
      {
        releaseWriteLock();
      }
    }
  }

  public void takeReadLock()
  {
    masterLock.readLock().lock();
  }

  public void takeWriteLock()
  {
    masterLock.writeLock().lock();
  }

  public void releaseReadLock()
  {
    masterLock.readLock().unlock();
  }

  public void releaseWriteLock()
  {
    masterLock.writeLock().unlock();
  }

  public boolean isSet()
  {
    this.takeReadLock();
    try
    {
      return getObject() != null;
    }
    finally
    {
      this.releaseReadLock();
    }
  }

  public boolean hasTimeout()
  {
    return getTtl() >= 0;
  }

  public long getTtl()
  {
    this.takeReadLock();
    try
    {
      return timeout == NO_TIMEOUT ? NO_TIMEOUT : timeout - System.currentTimeMillis();
    }
    finally
    {
      this.releaseReadLock();
    }
  }

  /**
   * NO_TIMEOUT clears the expiry and always wakes the manager. Another negative ttl sets a past
   * expiry but starts no manager.
   */
  public void updateTTL(long ttl)
  {
    boolean interrupt = false;

    if (ttl == NO_TIMEOUT)
    {
      timeout = NO_TIMEOUT;
      // always interrupt when TTL is disabled
      interrupt = true;
    }
    else
    {
      // With 10000 ms remaining, ttl=2000 interrupts the manager so it waits only the shorter
      // time.
      if (ttl < getTtl())
        interrupt = true;
      timeout = System.currentTimeMillis() + ttl;
      if (!isManagerRunning() && isBeingManaged() && (ttl >= 0))
        startManager();
    }
    if (interrupt)
      interruptManager();
  }

  public long getTimeout()
  {
    this.takeReadLock();
    try
    {
      return timeout;
    }
    finally
    {
      this.releaseReadLock();
    }
  }

  public T getObject()
  {
    this.takeReadLock();
    try
    {
      return this.object;
    }
    finally
    {
      this.releaseReadLock();
    }
  }
}
