package com.sun.sgd.directoryservices.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.directoryservices.util.Cache;
import com.sun.directoryservices.util.CachedObject;

import java.util.ArrayList;
import java.util.List;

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
    cache.put("a", value, -1);
    cache.remove("a", true);
    assertEquals(List.of("added a", "removed a"), value.calls);
  }
}
