package com.qualevel.gamesdk.callback;

/**
 * Called when the user-center dialog appears and again when it is dismissed.
 */
public interface UserCenterCallback {
    void onViewShow();

    void onViewDismiss();
}
