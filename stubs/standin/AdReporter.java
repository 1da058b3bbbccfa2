/*
 * Stand-in for the ad and event reporting services (ad pixels, conversion events), which can't be reached here:
 * each report is only logged under the tag "AdReporter", so no request leaves this machine.
 */
package standin;

import android.util.Log;

public class AdReporter {
    public static final String TAG = "AdReporter";

    public static void firePixel(String url) {
        Log.i(TAG, "pixel " + url);
    }

    public static void reportConversion(String conversionId, String event, String value) {
        Log.i(TAG, "conversion " + conversionId + " " + event + " " + value);
    }
}
