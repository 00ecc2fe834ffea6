/*
 * Immutable group of retry parameters: backoff multiplier, initial delay, retry count and time
 * unit. Instances come only from the nested builder, which starts from defaults. defaults() builds
 * one with no changes. The setters return the builder for chaining and do not validate, so zero,
 * negative or null values pass through unchanged.
 */
package app.keys;

import java.util.concurrent.TimeUnit;

public final class RetryPolicy {
   private final int backoffMultiplier;
   private final int initialDelay;
   private final int retries;
   private final TimeUnit timeUnit;

   public static RetryPolicy defaults() {
      return (new RetryPolicy.RetryPolicyBuilder()).build();
   }

   /**
    * The constructor is private, so build is the only way to create a policy.
    */
   private RetryPolicy(int backoffMultiplier, int initialDelay, int retries, TimeUnit timeUnit) {
      this.backoffMultiplier = backoffMultiplier;
      this.initialDelay = initialDelay;
      this.retries = retries;
      this.timeUnit = timeUnit;
   }

   public final int getBackoffMultiplier() {
      return this.backoffMultiplier;
   }

   public final int getInitialDelay() {
      return this.initialDelay;
   }

   public final int getRetries() {
      return this.retries;
   }

   /**
    * Defaults to MILLISECONDS.
    */
   public final TimeUnit getTimeUnit() {
      return this.timeUnit;
   }

   public static final class RetryPolicyBuilder {
      /**
       * Defaults: backoff multiplier 2, initial delay 3000 ms, 3 retries.
       */
      private static final int DEFAULT_ATTEMPTS = 2;
      private static final int DEFAULT_TIMEOUT = 3000;
      private static final int DEFAULT_RETRIES = 3;
      private static final TimeUnit DEFAULT_TIME_UNIT;
      private int backoffMultiplier;
      private int initialDelay;
      private int retries;
      private TimeUnit timeUnit;

      public RetryPolicyBuilder() {
         // Despite its name, DEFAULT_ATTEMPTS feeds the backoff multiplier, not the retry count.
         this.backoffMultiplier = DEFAULT_ATTEMPTS;
         this.initialDelay = DEFAULT_TIMEOUT;
         this.retries = DEFAULT_RETRIES;
         this.timeUnit = DEFAULT_TIME_UNIT;
      }

      public final RetryPolicy.RetryPolicyBuilder setBackoffMultiplier(int backoffMultiplier) {
         this.backoffMultiplier = backoffMultiplier;
         return this;
      }

      public final RetryPolicy.RetryPolicyBuilder setInitialDelay(int initialDelay) {
         this.initialDelay = initialDelay;
         return this;
      }

      public final RetryPolicy.RetryPolicyBuilder setRetries(int retries) {
         this.retries = retries;
         return this;
      }

      public final RetryPolicy.RetryPolicyBuilder setTimeUnit(TimeUnit timeUnit) {
         this.timeUnit = timeUnit;
         return this;
      }

      /**
       * Each call makes a new policy from the current values, so the builder can be reused; later
       * setter calls do not change policies already built.
       */
      public final RetryPolicy build() {
         return new RetryPolicy(this.backoffMultiplier, this.initialDelay, this.retries, this.timeUnit);
      }

      static {
         // This runs when the builder class is initialized, before any builder constructor can
         // read the default unit.
         DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS;
      }
   }
}
