// Stand-in for the support library's AppCompatActivity: the library ships only as an AAR, so
// this plain Activity subclass takes its place (MainActivity and HomeActivity use no
// AppCompat-only members).
package android.support.v7.app;

import android.app.Activity;

/**
 * Extends Activity directly, unlike the support library's AppCompatActivity, which extends
 * FragmentActivity and adds an action bar and AppCompat theming.
 */
public class AppCompatActivity extends Activity {
}
