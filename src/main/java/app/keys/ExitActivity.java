/*
 * Activity that finishes itself inside onCreate, closing immediately without showing content.
 */
package app.keys;

import android.app.Activity;
import android.os.Bundle;

public class ExitActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.finish();
    }
}
