package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity, which no reachable registry serves. The
 * screens call only Activity's own members, so it adds nothing to Activity.
 */
public class AppCompatActivity extends Activity {
}
