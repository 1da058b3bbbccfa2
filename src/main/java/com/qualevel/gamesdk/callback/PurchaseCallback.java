package com.qualevel.gamesdk.callback;

import java.util.Map;

/**
 * Receives a purchase's outcome: 1 with productId and msg, otherwise 0 with msg.
 */
public interface PurchaseCallback {
    void onResult(int stateCode, Map<String, String> params);
}
