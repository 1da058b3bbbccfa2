/*
 * Stand-in for Google Play billing, which can't be had here: every purchase is answered unpaid.
 * Only a test's own call to answerPaidForTest may make it answer paid.
 */
package standin;

import android.app.Activity;

public class PlayBilling {
    public interface Listener {
        void onResult(boolean paid, String message);
    }

    private static boolean answerPaid = false;

    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public static void launchPurchase(Activity activity, String productId, Listener listener) {
        if (answerPaid) {
            listener.onResult(true, "purchased " + productId);
        } else {
            listener.onResult(false, "Google Play billing is not available: " + productId + " was not paid");
        }
    }
}
