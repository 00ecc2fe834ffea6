/*
 * Keeps the last startup state as one preferences string made from the identity and the state, and
 * reports whether a new state differs from the stored one.
 */
package app.keys;

import android.content.SharedPreferences;

public class StartupStateStore {
   private static final String startupStateKey = "startupState";
   private final String identity;
   private final SharedPreferences prefs;

   public StartupStateStore(String identity, SharedPreferences prefs) {
      this.identity = identity;
      this.prefs = prefs;
   }

   private String buildStateKey(int state) {
      // For example, identity "abc" with state 3 gives "abc|3".
      return this.identity + '|' + state;
   }

   public boolean updateStartupState(int state) {
      // A built key always contains '|', so the empty default never matches it and the first call
      // returns true.
      String stored = this.prefs.getString(startupStateKey, "");
      String current = this.buildStateKey(state);
      boolean changed;
      if(!stored.equals(current)) {
         SharedPreferences.Editor editor = this.prefs.edit();
         // commit() writes synchronously, but its result is ignored, so true is returned even if
         // the write fails.
         editor.putString(startupStateKey, current).commit();
         changed = true;
      } else {
         changed = false;
      }

      return changed;
   }
}
