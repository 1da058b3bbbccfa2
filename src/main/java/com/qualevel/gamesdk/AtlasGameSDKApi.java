/*
 * Entry point the game calls for the GM99 platform: logins, logout, the user-center and chat
 * views, role reports, purchases, ad events, and lifecycle hooks that the host activity forwards.
 * Call sqSDKInit first, because it stores the device's ANDROID_ID as the gpid that guest login
 * sends. Each login entry point stores the game's LoginCallback in the CallbackInstance singleton
 * before any request goes out. Requests go through NetUtil, which answers on the main thread.
 * State is shared through the UserInformation and FloatViewManagerImpl singletons.
 */
package com.qualevel.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevel.gamesdk.callback.CallbackInstance;
import com.qualevel.gamesdk.callback.InitCallback;
import com.qualevel.gamesdk.callback.LoginCallback;
import com.qualevel.gamesdk.callback.LogoutCallback;
import com.qualevel.gamesdk.callback.PurchaseCallback;
import com.qualevel.gamesdk.callback.UserCenterCallback;
import com.qualevel.gamesdk.crop.SDKConfig;
import com.qualevel.gm99.crop.business.RegisterCallBack;
import com.qualevel.gm99.crop.data.UserInformation;
import com.qualevel.gm99.crop.floatview.FloatViewManagerImpl;
import com.qualevel.gm99.crop.floatview.model.RoleData;
import com.qualevel.gm99.crop.utils.ApplicationPrefUtils;
import com.qualevel.gm99.crop.utils.NetUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import standin.AdReporter;
import standin.FacebookLogin;
import standin.PlayBilling;

/**
 * The game SDK's entry: accounts, purchases, the float view and the activity's lifecycle.
 */
public class AtlasGameSDKApi {
    public static final String TAG = "AtlasGameSDKApi";

    public enum PLATFORM {
        GM99
    }

    /**
     * Only written to the init log line; the shown methods behave the same whatever value it
     * holds.
     */
    private final PLATFORM platform;

    public AtlasGameSDKApi(PLATFORM platform) {
        this.platform = platform;
    }

    public void sqSDKInit(Activity activity, InitCallback callback) {
        // Stored as the gpid. Before this call the gpid is null, and a guest login would send the
        // text "null".
        String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        UserInformation.getInstance().setGpid(device);
        Map<String, String> params = fields("bundle", activity.getPackageName(), "gid", SDKConfig.GAMECODE,
                "pid", SDKConfig.PRODUCTID, "ptCode", SDKConfig.PTCODE, "device", device);
        Log.i(TAG, "init " + platform + " " + params);
        // Init always reports state 1, synchronously, with the same fields it logged.
        callback.onResult(1, params);
    }

    public void onCreate(Activity activity) {
        FloatViewManagerImpl.getInstance(activity).init();
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
        // Before any login, the button stays hidden on resume.
        if (sqSDKhasLogin()) {
            FloatViewManagerImpl.getInstance(activity).showFloatView();
        }
    }

    public void onPause(Activity activity) {
        // Hidden on every pause, logged in or not; onResume decides again whether to show it.
        FloatViewManagerImpl.getInstance(activity).hideFloatView();
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        FloatViewManagerImpl.getInstance(activity).destroyFloatView();
    }

    public void onRestart(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Logs the remembered account in with no view; without one, or when that fails, the login view.
     */
    public void sqSDKAutoLogin(final Activity activity, final LoginCallback callback) {
        String userName = ApplicationPrefUtils.getRememberUserData(activity);
        // The remembered name defaults to an empty string, not null. A name that was never saved
        // and an auto-login flag that is off (as after sqSDKLogout) both lead to the login view.
        if (!ApplicationPrefUtils.getAutoLoginFlag(activity) || userName.isEmpty()) {
            sqSDKPresentLoginView(activity, callback);
            return;
        }
        // Stored before the request so the callback is in place when the answer arrives; the
        // fallback view stores the same callback again.
        CallbackInstance.getInstance().setLoginCallback(callback);
        String passwd = ApplicationPrefUtils.getRememberPwdData(activity);
        NetUtil.post("login", fields("account", userName, "password", passwd),
                new RegisterCallBack(activity, passwd, new RegisterCallBack.IRegisterCallback() {
                    @Override
                    public void RegisterCallbackSuccess(String msg) {
                    }

                    @Override
                    public void RegisterCallbackError(String errorMessage) {
                        Log.w(TAG, "auto login: " + errorMessage);
                        // Any failure, a network error included, falls back to asking the user,
                        // with the same callback.
                        sqSDKPresentLoginView(activity, callback);
                    }
                }));
    }

    /**
     * The login view: account and password, log in or register; an error shows in the view, which stays.
     */
    public void sqSDKPresentLoginView(final Activity activity, LoginCallback callback) {
        CallbackInstance.getInstance().setLoginCallback(callback);
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle("GM99");
        // Not cancelable, so back and outside taps cannot close it; only a successful answer
        // dismisses it.
        dialog.setCancelable(false);
        final EditText account = new EditText(activity);
        account.setHint("Account");
        final EditText password = new EditText(activity);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final TextView message = new TextView(activity);
        message.setTextColor(Color.RED);
        final Button login = new Button(activity);
        login.setText("Log in");
        Button register = new Button(activity);
        register.setText("Register");
        // One listener serves both buttons. The clicked view picks the endpoint, so any view other
        // than the login button posts to register.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the previous error so a stale message does not sit beside a new attempt.
                message.setText("");
                String passwd = password.getText().toString();
                NetUtil.post(view == login ? "login" : "register",
                        fields("account", account.getText().toString(), "password", passwd),
                        new RegisterCallBack(activity, passwd, new RegisterCallBack.IRegisterCallback() {
                            @Override
                            public void RegisterCallbackSuccess(String msg) {
                                dialog.dismiss();
                            }

                            @Override
                            public void RegisterCallbackError(String errorMessage) {
                                // The dialog stays open for another try; the game's callback is
                                // not called from here.
                                message.setText(errorMessage);
                            }
                        }));
            }
        };
        login.setOnClickListener(listener);
        register.setOnClickListener(listener);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // This order is the on-screen order, top to bottom.
        for (View view : new View[]{account, password, message, login, register}) {
            layout.addView(view);
        }
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Logs this device's own account in (registered by the server on first use).
     */
    public void sqSDKGuestLogin(Activity activity, final LoginCallback callback) {
        CallbackInstance.getInstance().setLoginCallback(callback);
        // Sends the gpid stored by sqSDKInit as the device field, and hands RegisterCallBack an
        // empty password.
        NetUtil.post("guest", fields("device", UserInformation.getInstance().getGpid()),
                new RegisterCallBack(activity, "", new RegisterCallBack.IRegisterCallback() {
                    @Override
                    public void RegisterCallbackSuccess(String msg) {
                    }

                    @Override
                    public void RegisterCallbackError(String errorMessage) {
                        // A failure reaches the game directly, as state 0 with the message under
                        // msg.
                        callback.onResult(0, fields("msg", errorMessage));
                    }
                }));
    }

    public void sqSDKFacebookLogin(Activity activity, final LoginCallback callback) {
        // Only the error path reports from here, as state 0 with msg.
        FacebookLogin.logIn(activity, new FacebookLogin.Listener() {
            @Override
            public void onError(String message) {
                callback.onResult(0, fields("msg", message));
            }
        });
    }

    public boolean sqSDKhasLogin() {
        return UserInformation.getInstance().getLoginStatus();
    }

    public void sqSDKLogout(Activity activity, LogoutCallback callback) {
        // The remembered name and password stay stored. Only the auto-login flag is turned off, so
        // the next sqSDKAutoLogin goes to the login view.
        UserInformation.getInstance().setLoginStatus(false);
        ApplicationPrefUtils.setAutoLoginFlag(activity, false);
        FloatViewManagerImpl.getInstance(activity).destroyFloatView();
        // The game is told synchronously, after the float view has been destroyed.
        callback.onFinished();
    }

    public void sqSDKPresentUserCenterView(Activity activity, final UserCenterCallback callback) {
        UserInformation user = UserInformation.getInstance();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("User center")
                .setMessage("Account: " + user.getUserName() + "\nID: " + user.getUserId())
                .setPositiveButton("Close", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                callback.onViewShow();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onViewDismiss();
            }
        });
        dialog.show();
    }

    public void sqSDKPresentOnlineChatView(Activity activity) {
        // Opens the chat page in whatever app handles the URL, with the session token as a query
        // parameter; before login the token is null and appears as "null".
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(SDKConfig.SERVER_URL + "/kefu?token=" + UserInformation.getInstance().getToken())));
    }

    /**
     * The game's role: kept for the float view's menu and reported to the server.
     */
    public void sqSDKReportServerCode(Activity activity, String serverId, String roleId, String roleName) {
        RoleData roleData = new RoleData();
        roleData.setServerId(serverId);
        roleData.setRoleId(roleId);
        roleData.setRoleName(roleName);
        // Stored on the manager before the request, so the float menu shows the role even if the
        // report fails.
        FloatViewManagerImpl.getInstance(activity).setRoleData(roleData);
        NetUtil.post("role", fields("token", UserInformation.getInstance().getToken(),
                "serverId", serverId, "roleId", roleId, "roleName", roleName), new NetUtil.DataCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject response) {
                // The server's reply is only logged; the game is not told either way.
                Log.i(TAG, "reportServerCode: " + response.optString("msg"));
            }

            @Override
            public void callbackError(String error) {
                Log.e(TAG, "reportServerCode: " + error);
            }
        });
    }

    /**
     * A purchase through Google Play; once paid, the order goes to the server and the game gets 1 with the product.
     */
    public void sqSDKInAppPurchase(Activity activity, final String roleId, final String roleName, final String roleLevel,
                                   final String serverId, final String productId, final String billNumb,
                                   final String remark, final PurchaseCallback callback) {
        PlayBilling.launchPurchase(activity, productId, new PlayBilling.Listener() {
            @Override
            public void onResult(boolean paid, String message) {
                // Nothing is sent to the server unless Play reports the item as paid.
                if (!paid) {
                    callback.onResult(0, fields("msg", message));
                    return;
                }
                NetUtil.post("order", fields("token", UserInformation.getInstance().getToken(), "billNumb", billNumb,
                        "productId", productId, "roleId", roleId, "roleName", roleName, "roleLevel", roleLevel,
                        "serverId", serverId, "remark", remark), new NetUtil.DataCallback<JSONObject>() {
                    @Override
                    public void callbackSuccess(JSONObject response) {
                        // A reply with no result, or with any value other than 1, is routed into
                        // callbackError with the server's msg, so the game sees state 0 with that
                        // message.
                        if (response.optInt("result") == 1) {
                            // On success the game gets the product id back, together with the
                            // server's message.
                            callback.onResult(1, fields("productId", productId, "msg", response.optString("msg")));
                        } else {
                            callbackError(response.optString("msg"));
                        }
                    }

                    @Override
                    public void callbackError(String error) {
                        callback.onResult(0, fields("msg", error));
                    }
                });
            }
        });
    }

    public void sqSDKReportGoogleEvent(Activity activity, String event, String value) {
        // Reports the event under the configured ADWORDS_APP_ID.
        AdReporter.reportConversion(SDKConfig.ADWORDS_APP_ID, event, value);
    }

    /**
     * Builds a map from alternating names and values: fields("a", "1", "b", "2") gives {a=1, b=2}.
     * A repeated name keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException
     * at the final name. HashMap keeps no order, so request bodies list their fields in no fixed
     * order.
     */
    private static Map<String, String> fields(String... namesAndValues) {
        Map<String, String> fields = new HashMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return fields;
    }
}
