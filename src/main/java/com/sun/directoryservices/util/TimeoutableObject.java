/*
 * Gives a subclass an idle timeout, which it uses by supplying getName and timedOut. startTimeout
 * arms a ManagedObject timer with the default time to live, updateTTL rearms it on activity and
 * cancelTimeout disarms it. The three are synchronized, so the lazily made timer is created only
 * once.
 */
package com.sun.directoryservices.util;

import com.sun.sgd.directoryservices.cache.ManagedObject;

/**
 * An object with an idle timeout: once started, {@link #timedOut(Object)} is called when no
 * {@link #updateTTL()} came within the default time to live. The timing is done by a
 * {@link ManagedObject}.
 */
public abstract class TimeoutableObject implements Timeoutable {

    /**
     * Unset until setDefaultTTL is called; startTimeout arms the timer only when the value is
     * above zero.
     */
    private long defaultTTL = ManagedObject.NO_TIMEOUT;

    /**
     * Made on the first startTimeout with a positive TTL, then kept for later restarts.
     */
    private ManagedObject<TimeoutableObject> timer;

    /**
     * The name of the timer thread.
     */
    public abstract String getName();

    /**
     * The time to live in ms; zero or less never times out.
     */
    public void setDefaultTTL(long ttl) {
        defaultTTL = ttl;
    }

    /**
     * Starts the time to live.
     */
    public synchronized void startTimeout() {
        if (defaultTTL > 0) {
            if (timer == null) {
                timer = new ManagedObject<TimeoutableObject>(getName(), this);
            }
            timer.updateTTL(defaultTTL);
        }
    }

    /**
     * Starts the time to live again, when it is running.
     */
    public synchronized void updateTTL() {
        // Rearms only a timer whose timeout is set, so activity does not restart one that was
        // never started or was cancelled.
        if (timer != null && timer.getTimeout() != ManagedObject.NO_TIMEOUT) {
            timer.updateTTL(defaultTTL);
        }
    }

    public synchronized void cancelTimeout() {
        if (timer != null) {
            timer.updateTTL(ManagedObject.NO_TIMEOUT);
        }
    }
}
