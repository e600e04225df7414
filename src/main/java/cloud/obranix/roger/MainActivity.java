/*
 * Stand-in for the app's launcher screen. In the whole app it is a Flutter screen that reads the
 * extras of the notifications' intents (pageIndex, innerPageTabIndex, isNativePrint, errorType,
 * jobId); the Flutter engine is not served here, so this is a plain Activity with nothing of its
 * own.
 */
package cloud.obranix.roger;

import android.app.Activity;

public class MainActivity extends Activity {
}
