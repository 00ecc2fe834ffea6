package app.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementProvider {
   private static final Logger log;
   private final Context context;
   // Guard counters; they never change what a method returns.
   public static int guardStateA = 78;
   public static int guardStateB = 0;
   public static int guardStep = 1;
   public static int guardModulus = 2;

   static {
      Logger logger = LoggerFactory.getLogger(MobileKeysBuilder.class);
      if ((guardSeed() + guardStep) * guardSeed() % guardDivisor() != guardStateB) {
         int unused = (41 + 21) * -74;
         guardStateA = guardSeed();
         guardStateB = guardSeed();
      }

      log = logger;
   }

   public SecureElementProvider(Context context) {
      this.context = context;
   }

   public static int guardDivisor() {
      return 2;
   }

   public static int guardSeed() {
      return 9;
   }

   public SharedPreferences openPreferences(Context context) {
      if ((guardStateA + guardStep) * guardStateA % guardModulus != guardStateB) {
         int unused = (77 - 53) * -11;
         guardStateA = 80;
         guardStateB = guardSeed();
      }

      return context.getSharedPreferences(StringCipher.decodeTextWithPair("", '\u00e8', 'U', '\u0003'), 0);
   }

   public SecureElementConnection open() {
      SeedKeyDeriver keyDeriver = new SeedKeyDeriver(this.context);
      SharedPreferences preferences = openPreferences(this.context);
      AbstractDataCipher cipher;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         cipher = new KeystoreEncryptor(preferences);
      } else {
         cipher = new SessionCipher(keyDeriver);
      }

      PersonalizationStore store = new PersonalizationStore(cipher, preferences);
      SeosApplet applet = new SeosApplet(keyDeriver);
      return new SecureElementChannel(applet, store);
   }
}
