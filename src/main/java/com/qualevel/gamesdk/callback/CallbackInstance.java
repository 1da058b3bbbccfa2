/*
 * Single process-wide holder for the game's login callback; each login entry point overwrites it,
 * so it holds only the latest request's callback.
 */
package com.qualevel.gamesdk.callback;

/**
 * Holds the game's callbacks while the SDK's views and requests run.
 */
public class CallbackInstance {
    private static final CallbackInstance instance = new CallbackInstance();

    private LoginCallback loginCallback;

    public static CallbackInstance getInstance() {
        return instance;
    }

    public LoginCallback getLoginCallback() {
        return loginCallback;
    }

    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }
}
