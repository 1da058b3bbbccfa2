/*
 * Receives a login's outcome; failures shown here arrive as 0 with msg.
 */
package com.qualevel.gamesdk.callback;

import java.util.Map;

public interface LoginCallback {
    void onResult(int stateCode, Map<String, String> params);
}
