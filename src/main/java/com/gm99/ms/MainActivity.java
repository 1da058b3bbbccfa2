/*
 * Hosts the Unity player and connects it to the AtlasGameSDKApi account and payment SDK, a
 * background notification service, an APK downloader and an OBB unpacker. Unity calls the public
 * entry points such as Login, ExchangeGoods, DownLoadNewApk and LoadObb, and results go back
 * through UnityPlayer.UnitySendMessage to the "PlatformSdk" and "UpdateManager" objects. SDK calls
 * are posted to the handler or wrapped in runOnUiThread so they run on the main thread. Download
 * results cross from the worker thread to mhandler. Role, zone and product data are kept in static
 * fields shared by the report and purchase paths, and all SDK lifecycle forwarding needs Init37SDK
 * to have run in onCreate first.
 */
package com.gm99.ms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.qualevel.gamesdk.AtlasGameSDKApi;
import com.qualevel.gamesdk.callback.InitCallback;
import com.qualevel.gamesdk.callback.LoginCallback;
import com.qualevel.gamesdk.callback.LogoutCallback;
import com.qualevel.gamesdk.callback.PurchaseCallback;
import com.qualevel.gamesdk.callback.UserCenterCallback;
import com.qualevel.gamesdk.util.PackageUtil;
import com.qualevel.gm99.crop.floatview.model.RoleData;
import com.unity3d.player.UnityPlayer;
import com.yunva.im.sdk.lib.YvLoginInit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity: it forwards every lifecycle event to the SDK, asks for storage permission on API
 * 23 and above, and holds all methods that Unity calls on this activity.
 */
@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
public class MainActivity extends UnityPlayerActivity {

    public static final String TAG = "unity";
    private static final int WRITE_READ_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    // Set in onCreate to the most recently created activity, so it always points at the newest
    // instance.
    public static MainActivity Instance;
    static UnityPlayerActivity unityActivity;
    // Holds the purchase JSON from ExchangeGoods until handler message 1 runs requestSDKRecharge,
    // which parses it; a second call made before that message is handled overwrites the first.
    private static String payJson = "";
    // The role and zone fields are written by both reportServerCode and requestSDKRecharge, and
    // each call overwrites whatever the other left there.
    private static String roleID;
    private static String roleName;
    private static String roleLevel;
    private static String zoneID;
    private static String productId;
    private static String billNumb;
    /**
     * 手机休眠
     */
    PowerManager.WakeLock mWakeLock;
    PowerManager pManager;
    /**
     * 更新apk
     */
    static public String outpath;
    // Copied from getPackageName in onCreate; LoadObb uses it to build both the OBB file name and
    // its directory.
    static public String packageName;
    // Starts as "1" and is replaced in onCreate by the package version code as a string; it
    // becomes empty if the package lookup fails.
    public String versionid = "1";
    public int obbVersion;
    // unzip and unzipEntry set this to true on failure; LoadObb reads it after unzipping to decide
    // whether to keep or write the version marker.
    boolean zipError = false;
    private AtlasGameSDKApi atlasGameSDKApi;
    // Holds a single permission, and the permission code always reads index 0.
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private AlertDialog dialog;
    // Each language array follows the same index layout: 0 dialog title, 1 request message, 2
    // confirm button, 3 cancel button, 4 settings hint; getLanguage picks one array by country.
    private String[] lan_cn = {"存储权限不可用", "游戏需要获取存储空间，为你存储个人信息；\n否则，您将无法正常使用",
            "立即开启", "取消", "请在-应用设置-权限-中，允许使用存储权限来保存用户数据"};
    private String[] lan_en = {"Storage permissions are not available", "Games need to get storage space for you to store personal information;\nOtherwise, you will not be able to use",
            "Open immediately", "Cancel", "Please use the settings-Application settings-permissions to allow user data to be stored"};
    private String[] lan_tw = {"存儲許可權不可用", "遊戲需要獲取存儲空間，為你存儲個人資訊；\n否則，您將無法正常使用",
            "立即開啟", "取消", "請在-應用設定-許可權-中，允許使用存儲許可權來保存用戶數據"};
    // Built on the main thread, so it is bound to the main looper and every case runs on the UI
    // thread. Codes: 0 auto login, 1 purchase, 2 keep screen on, 3 user center, 4 switch account
    // or log out.
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    MainActivity.this.DoLogin();
                    break;
                case 1:
                    MainActivity.this.DoExchangeGoods();
                    break;
                case 2:
                    MainActivity.this.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 3:
                    MainActivity.this.requestSDKUserProfile();
                    break;
                case 4:
                    MainActivity.this.switchAccountLogin();
                    break;
                default:
                    break;
            }
        }
    };
    // Receives download results from the DownLoadNewApk worker thread so that toasts, dialogs and
    // installation happen on the UI thread.
    Handler mhandler = new Handler() {
        @SuppressLint("NewApi")
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Code 1 means the server answered with a status other than HTTP 200.
                case 1:
                    System.out.println("mhandler-->handleMessage:======>\u7f51\u7edc\u4e0d\ufffd??");
                    Toast.makeText(getApplicationContext(), "\u7f51\u7edc\u4e0d\ufffd??", Toast.LENGTH_LONG).show();
                    ShowCustomDialog("下载失败", "\u7f51\u7edc\u4e0d\ufffd??");
                    break;
                // Code 2 means external storage was not mounted.
                case 2:
                    System.out.println("mhandler-->handleMessage:======>\u6ca1\u6709SD\ufffd?");
                    Toast.makeText(getApplicationContext(), "\u6ca1\u6709SD\ufffd?", Toast.LENGTH_LONG).show();
                    ShowCustomDialog("下载失败", "\u6ca1\u6709SD\ufffd?");
                    break;
                case 3: // 下载完毕
                    // DownLoadNewApk stores the absolute path of the downloaded file under the
                    // "msg" key.
                    String fileName = msg.getData().getString("msg");
                    System.out.println("mhandler-->handleMessage:======>fileName:" + fileName);
                    installAPK(fileName);
                    break;
                // Code 4 means an exception was thrown anywhere in the download.
                case 4:
                    System.out.println("mhandler-->handleMessage:======>连接异常");
                    Toast.makeText(getApplicationContext(), "连接异常", Toast.LENGTH_LONG).show();
                    ShowCustomDialog("下载失败", "网络连接异常");
                    break;
            }
        }
    };

    // Order matters here: versionid must be read before anything uses it, and Init37SDK must
    // create atlasGameSDKApi before onStart, which calls it unguarded.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        versionid = getVersionCode(getApplicationContext());
        setContentView(mUnityPlayer);
        YvLoginInit.initApplicationOnCreate(this.getApplication(), "YOUR_YUNVA_APP_ID");
        unityActivity = this;
        Instance = this;
        packageName = getPackageName();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Init37SDK();
        // 开启后台 Service
        StartService();
        // Below API 23 the permission is granted at install, so the prompt is shown only on newer
        // versions when the permission is still missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            showDialogTipUserRequestPermission();
        }
        // 获取系统语言
        String language = Locale.getDefault().getLanguage();
        Log.e(TAG, "&&&&&&&&&&&&&&&&&&&&&&" + language);
    }

    // Chooses the text by country code rather than by language: "CN" picks simplified Chinese,
    // "TW" picks traditional, and any other country, including one with no code, falls back to
    // English. For example, a zh_TW locale returns lan_tw[type]. type must be between 0 and 4.
    private String getLanguage(int type) {
        //获取系统语言
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getCountry();
        if (language != null) {
            if (language.trim().equals("CN")) {
                return this.lan_cn[type];
            } else if (language.trim().equals("TW")) {
                return this.lan_tw[type];
            }
        }
        return this.lan_en[type];
    }

    /**
     * 提醒用户开启权限
     */
    private void showDialogTipUserRequestPermission() {
        new AlertDialog.Builder(this)
                .setTitle(getLanguage(0))
                .setMessage(getLanguage(1))
                .setPositiveButton(getLanguage(2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRequestPermission();
                    }
                })
                .setNegativeButton(getLanguage(3), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 开始提交请求权限
     */
    private void startRequestPermission() {
        // Request code 321 must match the check in onRequestPermissionsResult, or the result is
        // ignored.
        ActivityCompat.requestPermissions(this, permissions, 321);
    }

    // A grant does nothing further. A denial with no rationale available (the user chose not to be
    // asked again) leads to the settings dialog. A plain denial closes the activity.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 321) {
            // shouldShowRequestPermissionRationale is an API 23 activity method, hence the version
            // guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                    if (!showRationale) {
                        // 提示用户去应用设置界面手动开启权限
                        showDialogTipUserGoToAppSetting();
                    } else {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * 提示用户去应用设置界面手动开启权限
     */
    private void showDialogTipUserGoToAppSetting() {
        dialog = new AlertDialog.Builder(this)
                .setTitle(getLanguage(0))
                .setMessage(getLanguage(4))
                .setPositiveButton(getLanguage(2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting();
                    }
                })
                .setNegativeButton(getLanguage(3), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 跳转到当前应用的设置界面
     */
    private void goToAppSetting() {
        // The settings page returns through onActivityResult with code 123, which only forwards
        // the result to the SDK; the permission is not checked again here.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 123);
    }

    // Each lifecycle callback calls super first and then passes the same event to the SDK, which
    // keeps it in step with the activity.
    @Override
    protected void onStart() {
        Log.e(TAG, "----------onStart-------------");
        super.onStart();
        atlasGameSDKApi.onStart(this);
        Log.e(TAG, "onStart end time:"
                + System.currentTimeMillis());
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "----------onResume-------------");
        super.onResume();
        atlasGameSDKApi.onResume(this);
        Log.e(TAG, "onResume end time:"
                + System.currentTimeMillis());
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "----------onPause-------------");
        super.onPause();
        atlasGameSDKApi.onPause(this);
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "----------onStop-------------");
        super.onStop();
        atlasGameSDKApi.onStop(this);
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "----------onDestroy-------------");
        super.onDestroy();
        atlasGameSDKApi.onDestroy(this);
    }

    @Override
    protected void onRestart() {
        Log.e(TAG, "----------onRestart-------------");
        super.onRestart();
        atlasGameSDKApi.onRestart(this);
    }

    // All activity results go to the SDK, including code 3 from installAPK and code 123 from the
    // settings page.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "----------onActivityResult-------------");
        super.onActivityResult(requestCode, resultCode, data);
        atlasGameSDKApi.onActivityResult(this, requestCode, resultCode, data);
    }

    // The first press of the back key is consumed and sent to Unity as "OnQuitGame" on
    // "PlatformSdk", which leaves the quit decision to the game. Repeats from a held back key and
    // all other keys go to the Unity player.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retbool = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            UnityPlayer.UnitySendMessage("PlatformSdk", "OnQuitGame",
                    "Eclipse quit");
            retbool = true;
        } else {
            retbool = mUnityPlayer.injectEvent(event);
        }

        return retbool;
    }

    // Logs the key hash and the memory class, builds the SDK for the GM99 platform and starts its
    // init. The init callback only logs the returned fields. onCreate is then forwarded by hand,
    // because the SDK object does not exist yet when the activity's own onCreate begins.
    private void Init37SDK() {
        Log.i(TAG, "keyhash: " + PackageUtil.getKeyHash(this));
        ActivityManager svc = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int size = svc.getMemoryClass();
        Log.e(TAG, "MemoryClass: " + size);
        atlasGameSDKApi = new AtlasGameSDKApi(AtlasGameSDKApi.PLATFORM.GM99);
        atlasGameSDKApi.sqSDKInit(this, new InitCallback() {
            public void onResult(int stateCode, Map<String, String> params) {
                Log.e(TAG, "----------sqSDKInit-------------"
                        + params.get("bundle") + "  :" + params.get("gid")
                        + "  :" + params.get("pid") + " :"
                        + params.get("ptCode") + " :" + params.get("device"));
            }
        });

        atlasGameSDKApi.onCreate(this);
        Log.e(TAG, "oncreate end time:"
                + System.currentTimeMillis());
        Log.e(TAG, " &&&&&&&&&&&&&&& InitXinMaSDK end");
    }

    /**
     * 获取到UserID后跟Unity进行交互
     *
     * @param params
     */
    private void loginSuccess(Map<String, String> params) {
        String userId = params.get("userId");
        String sign = params.get("sign");
        String timeStamp = params.get("timeStamp");
        String dev = params.get("dev");
        String gameCode = params.get("gameCode");
        String channelId = params.get("channelId");
        String str = "userType:    " + "\n" + "userId:" + userId + "    " + "\n"
                + "timeStamp:" + timeStamp
                + "    " + "\n" + "dev:" + dev + "    " + "\n" + "gameCode:"
                + gameCode + "    " + "\n" + "channelId:" + channelId;
        Log.i(TAG, str);

        try {
            JSONObject jsonInfo = new JSONObject();
            jsonInfo.put("channelid", "123456");
            jsonInfo.put("uid", userId);
            jsonInfo.put("timeStamp", timeStamp);
            jsonInfo.put("token", sign);

            UnityPlayer.UnitySendMessage("PlatformSdk", "OnLoginSuccess",
                    jsonInfo.toString());
            Log.d(TAG, "Eclipse  SendMessageToUnity");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 自动登录
     */

    private void autoLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                atlasGameSDKApi.sqSDKAutoLogin(MainActivity.this,
                        new LoginCallback() {
                            @Override
                            public void onResult(int stateCode,
                                                 Map<String, String> params) {
                                if (1 == stateCode) {
                                    loginSuccess(params);
                                }
                            }
                        });
            }
        });
    }

    /**
     * 切换账号
     */
    private void switchAccountLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (atlasGameSDKApi.sqSDKhasLogin()) {

                    atlasGameSDKApi.sqSDKLogout(MainActivity.this,
                            new LogoutCallback() {

                                @Override
                                public void onFinished() {

                                }
                            });

                } else {
                    atlasGameSDKApi.sqSDKPresentLoginView(MainActivity.this,
                            new LoginCallback() {
                                @Override
                                public void onResult(int stateCode,
                                                     Map<String, String> params) {
                                    if (1 == stateCode) {
                                        loginSuccess(params);
                                    }
                                }
                            });
                }

            }
        });
    }

    /**
     * 游客模式登录
     */
    private void guestLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                atlasGameSDKApi.sqSDKGuestLogin(MainActivity.this,
                        new LoginCallback() {
                            @Override
                            public void onResult(int stateCode,
                                                 Map<String, String> params) {
                                if (1 == stateCode) {
                                    loginSuccess(params);
                                }
                            }
                        });
            }
        });
    }

    /**
     * FB登录
     */
    private void fbLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                atlasGameSDKApi.sqSDKFacebookLogin(MainActivity.this,
                        new LoginCallback() {
                            @Override
                            public void onResult(int stateCode,
                                                 Map<String, String> params) {
                                if (1 == stateCode) {
                                    loginSuccess(params);
                                }
                            }
                        });
            }
        });
    }

    /**
     * 调用37接口
     */
    private void startSDKLoginView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                atlasGameSDKApi.sqSDKPresentLoginView(MainActivity.this,
                        new LoginCallback() {
                            @Override
                            public void onResult(int stateCode,
                                                 Map<String, String> params) {
                                if (1 == stateCode) {
                                    loginSuccess(params);
                                }
                            }
                        });
            }
        });
    }

    /**
     * 报服接口
     *
     * @param roleInfo
     */
    public void reportServerCode(String roleInfo) {
        Log.e(TAG, " &&&&&&&&&&&&&&& reportServerCode  roleInfo = "
                + roleInfo);
        try {
            JSONObject roleInfoJson = new JSONObject(roleInfo);
            roleID = roleInfoJson.getString("roleId");
            roleName = roleInfoJson.getString("roleName");
            zoneID = roleInfoJson.getString("serverid");

        } catch (JSONException e1) {
            e1.printStackTrace();
            return;
        }
        RoleData roleData = new RoleData();
        roleData.setServerId(zoneID);
        roleData.setRoleId(roleID);
        roleData.setRoleName(roleName);
        // Reports zone, role id and role name in that order, taken from the static fields just
        // filled.
        atlasGameSDKApi.sqSDKReportServerCode(this, zoneID, roleID, roleName);
    }

    /**
     * 进入用户中心接口
     */
    private void requestSDKUserProfile() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                atlasGameSDKApi.sqSDKPresentUserCenterView(
                        MainActivity.this, new UserCenterCallback() {

                            @Override
                            public void onViewShow() {
                                Log.i(TAG, "userCenter: onViewShow");

                            }

                            @Override
                            public void onViewDismiss() {
                                Log.i(TAG, "userCenter: onViewDismiss");

                            }
                        });
            }
        });
    }



    /**
     * 在线聊天
     */
    private void kefuChat() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                atlasGameSDKApi.sqSDKPresentOnlineChatView(MainActivity.this);
            }
        });
    }

    /**
     * 调用37计费接口
     */
    private void requestSDKRecharge() {
        try {
            JSONObject PayJson = new JSONObject(payJson);
            SimpleDateFormat sDateFormat = new SimpleDateFormat(
                    "yyyy/MM/dd/HH:mm:ss");
            String date = sDateFormat.format(new Date());
            roleID = PayJson.getString("roleID");
            roleName = PayJson.getString("roleName");
            roleLevel = PayJson.getString("roleLevel");
            zoneID = PayJson.getString("zoneID");
            productId = PayJson.getString("productId");
            billNumb = "moxiang" + date + System.currentTimeMillis() + "-"
                    + zoneID;
            Log.e(TAG, " &&&&&&&&&&&&&&& DoExchangeGoods  billNumb = "
                    + billNumb);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Parsing happens on the caller's thread, but the purchase call itself runs on the
                // UI thread. The callback only logs the product id on success or the "msg" value
                // on failure; nothing is sent to Unity.
                atlasGameSDKApi.sqSDKInAppPurchase(MainActivity.this, roleID,
                        roleName, roleLevel, zoneID, productId, billNumb,
                        "0", new PurchaseCallback() {

                            @Override
                            public void onResult(int stateCode,
                                                 Map<String, String> params) {
                                if (1 == stateCode) {
                                    String productId = params.get("productId");
                                    String str = "productId: " + productId;
                                    Log.i(TAG, str);
                                } else {
                                    String message = params.get("msg");
                                    String str = "message: " + message;
                                    Log.i(TAG, str);
                                }
                            }

                        });

            }
        });
    }

    /**
     * 谷歌事件上报
     */
    private void reportGoogleEvent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                atlasGameSDKApi.sqSDKReportGoogleEvent(MainActivity.this, "First_Purchase", "0.99");
            }
        });
    }

    /**
     * 判断是否已经登录
     */
    private void judgeHasLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (atlasGameSDKApi.sqSDKhasLogin()) {
                    String str = "当前已登录";
                    Log.i(TAG, str);
                    Toast.makeText(MainActivity.this, str, Toast.LENGTH_LONG)
                            .show();
                } else {
                    String str = "当前未登录";
                    Log.i(TAG, str);
                    Toast.makeText(MainActivity.this, str, Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    // -------------------------------------------------------------------------------------------
    // 接口暴露给Unity
    // -------------------------------------------------------------------------------------------
    public void Login() {
        Message message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }

    // payJson is written before the message is posted, so requestSDKRecharge reads it when message
    // 1 is handled.
    public void ExchangeGoods(String payjson) {
        payJson = payjson;
        Message message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    public void OpenUserCenter() {
        Message message = new Message();
        message.what = 3;
        handler.sendMessage(message);
    }

    public void Logout() {
        Message message = new Message();
        message.what = 4;
        handler.sendMessage(message);
    }

    // Sets the same keep-screen-on flag that onCreate already sets.
    public void NoLockScreen() {
        Message message = new Message();
        message.what = 2;
        handler.sendMessage(message);
    }

    // 登录
    private void DoLogin() {
        autoLogin();
    }

    // 充值
    private void DoExchangeGoods() {
        requestSDKRecharge();
    }

    // ----------------------------------------------------------
    public boolean GetIsPaying() {
        return false;
    }


    // 更新APK
    public void DownLoadNewApk(final String path) {
        if (null != path && !path.equals("")) {
            Thread workThread = new Thread() {
                public void run() {
                    System.out.println("======>\u8def\u5f84\ufffd?" + path);
                    try {
                        System.out.println("======>1111111111");
                        URL url = new URL(path);
                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) { // 获取响应码，200表示链接成功
                            if (Environment.getExternalStorageState().equals(
                                    Environment.MEDIA_MOUNTED)) {
                                System.out.println("\u83b7\u53d6\u4fe1\u606f\u7684\u957f\ufffd?:"
                                        + conn.getContentLength()); // 获取下载文件信息的长度
                                File file = new File(
                                        Environment.getExternalStorageDirectory()
                                                + "/sun");
                                if (!file.exists()) {
                                    file.mkdir();
                                }

                                // ---------------------------------------------------------------------------------
                                // 下载操作
                                // ---------------------------------------------------------------------------------
                                // 发送当前文件的大小
                                UnityPlayer.UnitySendMessage("UpdateManager",
                                        "AndroidToUnityMessCurSize", ""
                                                + conn.getContentLength());
                                int int_index = path.lastIndexOf("/");
                                String str_name = path.substring(int_index + 1);
                                File cfile = new File(file.getPath(),
                                        str_name);
                                if (!cfile.exists()) {
                                    cfile.createNewFile();
                                }
                                InputStream is = conn.getInputStream(); // 获取下载文件的输入流
                                // FileOutputStream truncates an existing file, so an older
                                // download of the same name is overwritten.
                                FileOutputStream os = new FileOutputStream(cfile);
                                byte[] buffer = new byte[2048];
                                int total = 0; // 当前已完成的大小
                                while (true) {
                                    int count = is.read(buffer);
                                    if (count == -1) { // 下载完毕
                                        break;
                                    }
                                    os.write(buffer, 0, count);
                                    total += count;

                                    // -------------------------------------------
                                    UnityPlayer.UnitySendMessage(
                                            "UpdateManager",
                                            "AndroidToUnityMessTotalSize", total
                                                    + "");
                                    // -------------------------------------------
                                }
                                is.close();
                                os.flush();
                                os.close(); // 数据刷入到SDCard中

                                // -------------------------------------------
                                // 下载完成的处理
                                Bundle bundle = new Bundle();
                                // The path travels in a Bundle because mhandler runs installAPK on
                                // the main thread, not on this worker thread.
                                Message message = Message.obtain();
                                message.what = 3;
                                bundle.putString("msg", cfile.getAbsolutePath());
                                message.setData(bundle);
                                mhandler.sendMessage(message);
                                return;
                            } else {
                                System.out.println("======>333333333");
                                Message message = Message.obtain();
                                message.what = 2;
                                mhandler.sendMessage(message);
                            }
                        } else {
                            System.out.println("======>2222222222");
                            Message message = Message.obtain();
                            message.what = 1;
                            mhandler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        System.out.println("11111======>\u5f02\u5e38\ufffd?" + e.toString());
                        Message message = Message.obtain();
                        message.what = 4;
                        mhandler.sendMessage(message);
                        System.out.println("22222======>\u5f02\u5e38\ufffd?" + e.toString());
                        e.printStackTrace();
                    }

                }
            };
            workThread.start();
        } else {
            System.out.println("UpdateApk-->DownLoadNewApk()======>path 为空");
        }
    }

    // 安装APK
    @SuppressLint("NewApi")
    private void installAPK(String fileName) {
        System.out.println("updateAPK-->installAPK:======>fileName");
        File file = new File(fileName);
        if (file.exists()) {
            int requestCode = 3;
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + file.toString()),
                    "application/vnd.android.package-archive");
            startActivityForResult(intent, requestCode);
        }
    }

    // 文件下载异常显示
    private void ShowCustomDialog(String title, String content) {
        if (title != null && !title.equals("")) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(content)
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    UnityPlayer.UnitySendMessage(
                                            "UpdateManager",
                                            "AndroidToUnityMessCancel",
                                            "cancel");
                                }
                            }).show();
        }
    }

    // -------------------------------------------------------------------------------------------
    // 开启后台的静默服务
    // -------------------------------------------------------------------------------------------
    @SuppressLint("NewApi")
    private void StartService() {
        if (PushSmsService.Instance == null) {
            Intent intent = new Intent(MainActivity.this, PushSmsService.class);
            startService(intent);
        }
    }

    // -------------------------------------------------------------------------------------------
    // APP静默推送
    // -------------------------------------------------------------------------------------------
    @SuppressLint("NewApi")
    public void NotificationMessageBySeconds(int int_id, String title,
                                             String content, int seconds) {
        if (PushSmsService.Instance != null) {
            Log.i(TAG,
                    "UpdateApk-->NotificationMessageBySeconds()==>int_id "
                            + int_id);
            PushSmsService.Instance.NotificationMessageBySeconds(int_id, title,
                    content, seconds);
        } else {
            Log.w(TAG,
                    "UpdateApk-->NotificationMessageBySeconds()PushSmsService.Instance == null");
        }
    }

    // -------------------------------------------------------------------------------------------
    // APP时间推送
    // -------------------------------------------------------------------------------------------
    @SuppressLint("NewApi")
    public void NotificationMessageByHour(int int_id, String title,
                                          String content, int hour, int minutes) {
        if (PushSmsService.Instance != null) {
            PushSmsService.Instance.NotificationMessageByHour(int_id, title,
                    content, hour, minutes);
            Log.i(TAG, "UpdateApk==>int_id:" + int_id + "==>title:" + title
                    + "==>content:" + content + "==>hour:" + hour
                    + "==>minutes:" + minutes);
        } else {
            Log.w(TAG,
                    "UpdateApk-->NotificationMessageByHour()PushSmsService.Instance == null");
        }
    }

    // -------------------------------------------------------------------------------------------
    // 关闭指定的APP推送
    // -------------------------------------------------------------------------------------------
    @SuppressLint("NewApi")
    public void StopAlarmById(int int_id) {
        if (PushSmsService.Instance != null) {
            PushSmsService.Instance.StopAlarmById(int_id);
            Log.i(TAG, "UpdateApk-->StopAlarmById()==>close id："
                    + int_id);
        } else {
            Log.w(TAG,
                    "UpdateApk-->StopAlarmById()PushSmsService.Instance == null");
        }
    }

    // -----------------------------------------------------------------------------------------------
    // 更新 OBB
    // -----------------------------------------------------------------------------------------------
    public void LoadObb(String outpath) throws IOException {

        Log.d(TAG, "load  obb  output====00====" + outpath);
        // For example, version code 12 gives "main.12.com.gm99.ms.obb" for this package.
        obbname = "main." + versionid + "." + packageName + ".obb";
        String path;
        File file;
        File fileres = new File(outpath + "/assetbundles_android/obbversion.txt");
        if (!fileres.exists()) {
            fileres.getParentFile().mkdirs();
            fileres.createNewFile();
            // For a new, empty file the seek goes to 0, and writeBytes writes one byte per
            // character, which is enough for a numeric version.
            RandomAccessFile raf = new RandomAccessFile(fileres, "rwd");
            raf.seek(fileres.length());
            raf.writeBytes(versionid);
            raf.close();
            path = Environment.getExternalStorageDirectory()
                    .getPath() + "/Android/obb/"
                    + packageName + "/" + obbname;
            Log.d(TAG, "load  obb file path======== " + path);
            file = new File(path);
            Log.d(TAG, "load  obb======== " + file.exists());
            if (file.exists()) {
                File output = new File(outpath + "/");
                unzip(file.toString(), output);
                Log.d(TAG, "unzip  succ");
                if (isZipError()) {
                    fileres.delete();
                }
            } else {
                Toast.makeText(this, " cant find obb", Toast.LENGTH_SHORT)
                        .show();
                fileres.delete();
            }
        } else {
            RandomAccessFile raf = new RandomAccessFile(fileres, "r");
            raf.seek(0);
            String temp = raf.readLine();
            // An empty or non-numeric first line, or an empty versionid, makes Integer.valueOf
            // throw NumberFormatException, which LoadObb does not catch.
            int oldVersion = Integer.valueOf(temp);
            raf.close();
            int newVersion = Integer.valueOf(versionid);
            Log.d(
                    TAG,
                    "unzip  obbversion.txt is Exists! oldVersion = "
                            + oldVersion + "    newVersion = "
                            + newVersion);
            if (newVersion > oldVersion) {

                File f = new File(outpath + "/assetbundles_android");
                // The marker sits inside this folder, so it is deleted too. If the OBB is then
                // missing or unzipping fails, the next call takes the no-marker path.
                deleteAllFiles(f);
                path = Environment.getExternalStorageDirectory()
                        .getPath() + "/Android/obb/"
                        + packageName + "/" + obbname;
                Log.d(TAG, "load  obb file path======== " + path);
                file = new File(path);
                Log.d(TAG, "load  obb======== " + file.exists());
                if (file.exists()) {
                    File output = new File(outpath + "/");
                    unzip(file.toString(), output);
                    Log.d(TAG, "unzip  succ");
                    if (!isZipError()) {
                        // The marker is rewritten only after a clean extraction.
                        FileUtils.writeStringToFile(fileres, versionid, "UTF-8");
                    }
                } else {
                    Toast.makeText(this, " cant find obb", Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                UnityPlayer.UnitySendMessage("UpdateManager", "StartUpdate",
                        "StartUpdate");
            }
        }

    }

    // 删除文件
    private void deleteAllFiles(File root) {
        File files[] = root.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) { // 判断是否为文件夹
                    deleteAllFiles(f);
                    try {
                        f.delete();
                    } catch (Exception e) {
                    }
                } else {
                    if (f.exists()) { // 判断是否存在
                        deleteAllFiles(f);
                        try {
                            f.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    // Returns the package version code as a string, or "" if the package lookup fails.
    public String getVersionCode(Context context) {
        Log.e(TAG, " &&&&&&&&&&&&&&& getVersionCode start");
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionCode = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();

        }
        Log.e(TAG, " &&&&&&&&&&&&&&& getVersionCode 6 " + versionCode);
        return versionCode;
    }


    public boolean isZipError() {
        return zipError;
    }

    public void setZipError(boolean zipError) {
        this.zipError = zipError;
    }

    // Set by LoadObb before use; it holds the expected OBB file name.
    public String obbname;

    // Extracts every entry and, after every second entry, sends the rounded percentage as a float
    // string, so entry 2 of 8 sends "25.0". StartUpdate is sent only when the loop finishes. Any
    // exception that leaves the loop, such as a path escape or a directory that cannot be created,
    // sets zipError and skips StartUpdate. A copy error inside unzipEntry sets zipError but lets
    // the loop go on.
    public void unzip(String archive, File outputDir) {
        Log.e("Normal", "++++++++++++++++ unzip +++++++++++++");
        int allFileNumb = 0;
        int unzipFileNumb = 0;
        Log.d(TAG, "ZipHelper.unzip() - File: " + archive);
        // try-with-resources closes the archive on both the normal and the failing path.
        try (ZipFile zipfile = new ZipFile(archive)) {
            allFileNumb = zipfile.size();
            int reportedFileNumb = 0;
            for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                unzipEntry(zipfile, entry, outputDir);
                unzipFileNumb++;
                if (unzipFileNumb > reportedFileNumb + 1) {
                    UnityPlayer.UnitySendMessage("UpdateManager", "UpdateObbProgress", String
                            .valueOf((float) Math.round(unzipFileNumb / (float) allFileNumb * 100)));
                    reportedFileNumb = unzipFileNumb;
                }

            }
            UnityPlayer.UnitySendMessage("UpdateManager", "StartUpdate", "StartUpdate");
        } catch (Exception e1) {
            setZipError(true);
        }
    }

    // Directory entries only create the directory. File entries create missing parent directories
    // first, because archives need not list directories before their files. A stream that fails to
    // open throws up to unzip and stops the extraction; a copy failure is logged and flagged
    // instead.
    private void unzipEntry(ZipFile zipfile, ZipEntry entry, File outputDir)
            throws IOException {


        if (entry.isDirectory()) {
            createDirectory(entryFile(outputDir, entry));
            return;
        }

        File outputFile = entryFile(outputDir, entry);
        if (!outputFile.getParentFile().exists()) {
            createDirectory(outputFile.getParentFile());
        }

        BufferedInputStream inputStream = new BufferedInputStream(zipfile
                .getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(
                new FileOutputStream(outputFile));

        try {
            IOUtils.copy(inputStream, outputStream);

        } catch (Exception e) {
            Log.d(TAG, "ZipHelper.unzipEntry() - Error: " + e);
            setZipError(true);
        } finally {
            // Closing in finally makes sure that both streams are released even when the copy
            // fails.
            outputStream.close();
            inputStream.close();

        }
    }

    // Compares canonical paths so that entries with ".." or symlinked parts cannot land outside
    // outputDir. For base /data/out, entry "../x" resolves to /data/x and throws. The separator
    // added to the prefix also rejects /data/outer/x, which a plain startsWith("/data/out") would
    // accept.
    private File entryFile(File outputDir, ZipEntry entry) throws IOException {
        File file = new File(outputDir, entry.getName());
        String base = outputDir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }
        return file;
    }

    // Throws RuntimeException when mkdirs fails; unzip's catch turns that into zipError.
    private void createDirectory(File dir) {
        Log.d(TAG, "ZipHelper.createDir() - Creating directory: "
                + dir.getName());
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new RuntimeException("Can't create directory " + dir);
            }
        } else {
            Log.d(TAG, "ZipHelper.createDir() - Exists directory: " + dir.getName());
        }
    }


}
