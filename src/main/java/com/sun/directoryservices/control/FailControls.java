package com.sun.directoryservices.control;

import java.util.Collection;
import java.util.Iterator;

/**
 * 
 * @param <T>
 * 
 *           This class controls how the List of T is processed. If the StatusT list is empty, then it is deemed a
 *           failure. IF all the Status are failures, then it is a failure. If in SAFE Mode, several failure is also
 *           considered a success, as long as you have at least one success
 */
public class FailControls<T> {

   public static final String FAIL_MODE = "service.FAIL_MODE";

   public enum Fail {
      SAFE, FAST, LAST, ALL, NEVER;
   }

   private Collection<T> fails;
   private Collection<T> successes;
   private Fail failMode;


   /**
    * Both collections must be non-null; every method reads them without a null check.
    */
   public FailControls(Fail mode, Collection<T> fails, Collection<T> successes) {
      this.failMode = mode;
      this.fails = fails;
      this.successes = successes;
   }

   /**
    * Is Everything considered a failure
    */
   public boolean isFailure() {
      // With no successes, every mode except NEVER counts as a failure. SAFE tolerates failures if
      // at least one success exists. FAST, LAST and ALL fail on any failure.
      switch (failMode) {
         case SAFE:
            return successes.isEmpty(); // One or more successes, all
            // failures
         case NEVER:
            return false; // always a success.
         default:
            return fails.size() > 0 || successes.isEmpty();
      }
   }

   public T getFail() {
      if (fails.isEmpty())
         return null;
      // FAST gives the first failure and LAST the last one, in iteration order. ALL and NEVER give
      // null.
      switch (failMode) {
         case SAFE:
            return (successes.size() > 0) ? null : fails.iterator().next();
         case FAST:
            return fails.iterator().next();
         case LAST: {
            T res = null;
            for (Iterator<T> it = fails.iterator(); it.hasNext();) {
               res = it.next();
            }
            return res;
         }
         default:
            return null;
      }
   }

   public Fail getFailMode() {
      return failMode;
   }

   public void setFailMode(Fail failMode) {
      this.failMode = failMode;
   }


}
