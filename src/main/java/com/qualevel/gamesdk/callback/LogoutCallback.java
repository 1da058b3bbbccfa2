/*
 * Called once sqSDKLogout has cleared the login state and the float view.
 */
package com.qualevel.gamesdk.callback;

public interface LogoutCallback {
    void onFinished();
}
