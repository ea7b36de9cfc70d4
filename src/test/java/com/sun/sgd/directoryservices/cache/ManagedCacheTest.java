/*
 * Tests ManagedCache and ManagedObject. Values that implement CachedObject get added, removed and
 * expired callbacks; an expiry callback that throws must not stop later expiry; and both classes
 * must survive Java serialization. Recorder keeps the callback names in arrival order for
 * comparison.
 */
package com.sun.sgd.directoryservices.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.directoryservices.util.Cache;
import com.sun.directoryservices.util.CachedObject;
import com.sun.directoryservices.util.Timeoutable;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ManagedCacheTest {

  /** Records the callbacks it gets. */
  private static class Recorder implements CachedObject {
    final List<String> calls = new ArrayList<String>();

    public void objectAdded(Cache cache, Object key) {
      calls.add("added " + key);
    }

    public void objectRemoved(Cache cache, Object key) {
      calls.add("removed " + key);
    }

    public void objectExpired(Cache cache, Object key) {
      calls.add("expired " + key);
    }
  }

  @Test
  void callbacksForValuesThatNeverExpire() {
    ManagedCache<String, Recorder> cache = new ManagedCache<String, Recorder>("test");
    Recorder value = new Recorder();
    // A TTL of -1 marks a value that never expires; it still gets the added and removed callbacks.
    cache.put("a", value, -1);
    cache.remove("a", true);
    assertEquals(List.of("added a", "removed a"), value.calls);
  }

  @Test
  void expiryGoesOnAfterACallbackFails() throws Exception {
    ManagedCache<String, Recorder> cache = new ManagedCache<String, Recorder>("failing");
    // A TTL of 0 expires at once, and this value's expiry callback throws.
    cache.put("a", new Recorder() {
      @Override
      public void objectExpired(Cache cache, Object key) {
        throw new IllegalStateException("callback failed");
      }
    }, 0);
    // Gives the failing expiry of "a" time to run before "b" is added.
    Thread.sleep(500);
    Recorder next = new Recorder();
    cache.put("b", next, 200);
    // Polls up to 100 × 50 ms = 5 s for "b" to leave the cache after its TTL of 200.
    for (int i = 0; i < 100 && cache.containsKey("b"); i++) {
      Thread.sleep(50);
    }
    assertEquals(List.of("added b", "expired b"), next.calls);

    ManagedCache<String, String> kept = new ManagedCache<String, String>("kept");
    kept.put("a", "1", -1);
    // Writing a cache that holds an entry must not throw; the bytes are thrown away.
    new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(kept);
  }

  @Test
  void managedObjectsExpireOnceTheirTimeHasPassed() throws Exception {
    CountDownLatch expired = new CountDownLatch(1);
    ManagedObject<Timeoutable> timer =
        new ManagedObject<Timeoutable>("timer", object -> expired.countDown());
    // Unmanaged while its TTL is set to 0 and runs out, so expiry has to wait until it is managed
    // again.
    timer.setBeingManaged(false);
    timer.updateTTL(0);
    Thread.sleep(20);
    timer.setBeingManaged(true);
    // The latch counts down when the expiry callback runs; the 5 s bound keeps the test from
    // hanging.
    assertTrue(expired.await(5, TimeUnit.SECONDS));

    new ObjectOutputStream(new ByteArrayOutputStream())
        .writeObject(new ManagedObject<String>("value", "v"));
  }
}
