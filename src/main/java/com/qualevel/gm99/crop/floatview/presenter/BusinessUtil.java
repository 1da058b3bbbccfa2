/*
 * Posts the float view's unread-state requests to the platform server, each carrying the current
 * session token. The set request also sends the four state values it reads from the
 * FloatViewManagerImpl singleton.
 */
package com.qualevel.gm99.crop.floatview.presenter;

import android.content.Context;

import com.qualevel.gm99.crop.data.UserInformation;
import com.qualevel.gm99.crop.floatview.FloatViewManagerImpl;
import com.qualevel.gm99.crop.utils.NetUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The float view's requests to the platform server, for the logged-in account.
 */
public class BusinessUtil {
    public static void getUnreadState(Context context, NetUtil.DataCallback<JSONObject> callback) {
        // Only the token is sent; interpreting the answer is left to the callback.
        NetUtil.post("unread/get", accountFields(), callback);
    }

    public static void setUnreadState(Context context, NetUtil.DataCallback<JSONObject> callback) {
        // The context is used only to locate the manager singleton.
        FloatViewManagerImpl manager = FloatViewManagerImpl.getInstance(context);
        Map<String, String> fields = accountFields();
        fields.put("ac_state", String.valueOf(manager.getAc_state()));
        fields.put("ac_state_flag", String.valueOf(manager.getAc_state_flag()));
        fields.put("fb_state", String.valueOf(manager.getFb_state()));
        fields.put("fb_state_flag", String.valueOf(manager.getFb_state_flag()));
        NetUtil.post("unread/set", fields, callback);
    }

    private static Map<String, String> accountFields() {
        // A new map on each call, so callers can add their own fields. Before login the token is
        // null, and NetUtil sends it as the text "null".
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("token", UserInformation.getInstance().getToken());
        return fields;
    }
}
