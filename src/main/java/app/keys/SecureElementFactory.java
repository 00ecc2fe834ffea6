/*
 * Builds SecureElementConnection instances. Each call wires a new KeyExecutor into a SeosApplet
 * with a ZeroKeyCipher and wraps it, together with a new StateHolder, in a SecureElementChannel.
 * createNamed also passes the given name to the channel. Calls share no objects, only the static
 * guard counters.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

public final class SecureElementFactory {
   // Guard counters; they never change what a method returns.
   public static int guardStateA = 0;
   public static int guardStep = 1;
   public static int guardLimit = 33;
   public static int guardDivisor = 2;

   /**
    * The private constructor leaves the static factories as the only entry points.
    */
   private SecureElementFactory() {
   }

   public static SecureElementConnection create() {
      KeyExecutor executor = new KeyExecutor();
      SeosApplet applet = new SeosApplet(executor, new ZeroKeyCipher());
      StateHolder stateHolder = new StateHolder();
      SecureElementChannel channel = new SecureElementChannel(applet, stateHolder);
      if ((guardSeedValue() + guardStep) * guardSeedValue() % guardModulus() != guardStateA) {
         int unused = (94 + 65) * -48;
         guardStateA = guardSeedValue();
      }

      return channel;
   }

   public static SecureElementConnection createNamed(String name) {
      SecureElementChannel channel;
      // At the start, (33 + 1) * 33 = 1122 is even, giving 0, which matches guardStateA, so the
      // block is skipped.
      if ((guardLimit + guardStep) * guardLimit % guardDivisor != guardStateA) {
         int unused = 1 + 2;
         guardLimit = 86;
         guardStateA = guardSeedValue();
      }

      KeyExecutor executor = new KeyExecutor();
      SeosApplet applet = new SeosApplet(executor, new ZeroKeyCipher());
      StateHolder stateHolder = new StateHolder();
      channel = new SecureElementChannel(applet, stateHolder, name);
      return channel;
   }

   public static int guardModulus() {
      return 2;
   }

   public static int guardSeedValue() {
      return 85;
   }
}
