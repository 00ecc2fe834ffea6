package app.keys;

import java.util.concurrent.TimeUnit;

/**
 * Immutable; build one through RetryPolicyBuilder or take defaults().
 */
public final class RetryPolicy {
   private final int attempts;
   /**
    * Measured in timeUnit, so defaults() gives 3000 ms.
    */
   private final int timeout;
   private final int retries;
   private final TimeUnit timeUnit;

   public static RetryPolicy defaults() {
      return (new RetryPolicy.RetryPolicyBuilder()).build();
   }

   private RetryPolicy(int attempts, int timeout, int retries, TimeUnit timeUnit) {
      this.attempts = attempts;
      this.timeout = timeout;
      this.retries = retries;
      this.timeUnit = timeUnit;
   }

   public final int getAttempts() {
      return this.attempts;
   }

   public final int getTimeout() {
      return this.timeout;
   }

   public final int getRetries() {
      return this.retries;
   }

   public final TimeUnit getTimeUnit() {
      return this.timeUnit;
   }

   public static final class RetryPolicyBuilder {
      /**
       * Defaults: 2 attempts, 3000 ms timeout, 3 retries.
       */
      private static final int DEFAULT_ATTEMPTS = 2;
      private static final int DEFAULT_TIMEOUT = 3000;
      private static final int DEFAULT_RETRIES = 3;
      private static final TimeUnit DEFAULT_TIME_UNIT;
      private int attempts;
      private int timeout;
      private int retries;
      private TimeUnit timeUnit;

      public RetryPolicyBuilder() {
         this.attempts = DEFAULT_ATTEMPTS;
         this.timeout = DEFAULT_TIMEOUT;
         this.retries = DEFAULT_RETRIES;
         this.timeUnit = DEFAULT_TIME_UNIT;
      }

      /**
       * Setters do not validate, so zero, negative or null values pass straight into the policy.
       */
      public final RetryPolicy.RetryPolicyBuilder setAttempts(int attempts) {
         this.attempts = attempts;
         return this;
      }

      public final RetryPolicy.RetryPolicyBuilder setTimeout(int timeout) {
         this.timeout = timeout;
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

      public final RetryPolicy build() {
         return new RetryPolicy(this.attempts, this.timeout, this.retries, this.timeUnit);
      }

      static {
         // Set in a static block, so it is ready before any builder is made.
         DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS;
      }
   }
}
