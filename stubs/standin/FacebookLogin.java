/*
 * Stand-in for Facebook sign-in, which can't be had here: every sign-in is refused with a message.
 */
package standin;

import android.app.Activity;

public class FacebookLogin {
    public interface Listener {
        void onError(String message);
    }

    public static void logIn(Activity activity, Listener listener) {
        listener.onError("Facebook sign-in is not available");
    }
}
