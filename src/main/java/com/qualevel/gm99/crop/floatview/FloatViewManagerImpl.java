/*
 * Keeps one shared controller for the in-game floating button and its menu, which are drawn as
 * separate windows through the WindowManager. Callers get the instance with getInstance, call init
 * to read the Atlas.ShowFloatView meta-data switch, then call showFloatView after login. The first
 * show asks the server, through getUnreadState, for the SDK on/off switch and the unread activity
 * and feedback counters, and caches them in fields. Only then does it create and show the button;
 * later shows reuse the cache until destroyFloatView clears it. Views and role data are created
 * lazily, and they and the counters are shared with whoever calls the getters.
 */
package com.qualevel.gm99.crop.floatview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.qualevel.gm99.crop.data.UserInformation;
import com.qualevel.gm99.crop.floatview.model.RoleData;
import com.qualevel.gm99.crop.floatview.presenter.BusinessUtil;
import com.qualevel.gm99.crop.floatview.view.FloatView;
import com.qualevel.gm99.crop.floatview.view.MenuView;
import com.qualevel.gm99.crop.utils.NetUtil;
import com.qualevel.gm99.crop.utils.ScreenUtils;

import org.json.JSONObject;

public class FloatViewManagerImpl {
    public static final String TAG = FloatViewManagerImpl.class.getSimpleName();

    /**
     * Read from the application's meta-data in isShowFloatView; a missing key leaves the float
     * view enabled.
     */
    public static final String SHOW_KEY = "Atlas.ShowFloatView";
    public static final int VIEW_MAIN = 0;
    /**
     * getLayoutParams gives both ids the same layout; any other value keeps the LayoutParams
     * defaults for size and gravity.
     */
    public static final int VIEW_MENU = VIEW_MAIN + 1;

    private static FloatViewManagerImpl floatViewManagerImpl = null;
    /**
     * Static and set only by the first getInstance call, so every later caller shares that first
     * context.
     */
    private static Context mContext;

    private FloatView mFloatView;
    private MenuView mMenuView;
    private WindowManager windowManager;

    private RoleData mRoleData = null;

    private int ac_state = 0; //活动未读状态
    private int ac_state_flag= 0; //活动更新状态
    private int fb_state = 0; //回馈未读状态
    private int fb_state_flag= 0; //回馈更新状态
    /**
     * destroyFloatView sets this back to -1, forcing the next showFloatView to ask the server
     * again.
     */
    private int sdk_state = -1; //读取server的设置，-1为未读取。SDK功能开关(1:开启，0:关闭)

    private boolean fb_can_receive = true; //fb_can_receive=false时fb_state_flag必须传递0
    private boolean isShowFloatView = true;

    /**
     * While true, show() creates the button but keeps it hidden; only setCloseUntilNextOpen
     * changes it.
     */
    private boolean closeUntilNextOpen = false;

    private FloatViewManagerImpl() {
    }

    public static FloatViewManagerImpl getInstance(Context context) {
        if (floatViewManagerImpl == null) {
            mContext = context;
            floatViewManagerImpl = new FloatViewManagerImpl();
        }
        return floatViewManagerImpl;
    }

    /**
     * Must run before showFloatView for the meta-data switch to take effect; without it
     * isShowFloatView stays true.
     */
    public void init() {
        isShowFloatView();
    }

    private void isShowFloatView() {
        try {
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            // If the app declares no meta-data at all, appInfo.metaData is null and the resulting
            // exception lands in the catch below, leaving the view enabled.
            if (appInfo.metaData.containsKey(SHOW_KEY)) {
                this.isShowFloatView = appInfo.metaData.getBoolean(SHOW_KEY);
            }
        } catch (Exception e) {
            isShowFloatView = true;
        }
    }

    public WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    public WindowManager.LayoutParams getLayoutParams(int view) {
        WindowManager.LayoutParams wmLayoutParams = new WindowManager.LayoutParams();
        // Window type by API level: 26 and up use TYPE_APPLICATION, 18 to 25 use TYPE_TOAST, and
        // older ones use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            wmLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            wmLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        wmLayoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input keeps going to the game; FLAG_LAYOUT_NO_LIMITS lets the
        // window extend past the screen edges.
        wmLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmLayoutParams.alpha = 1.0f;

        if (view == VIEW_MAIN || view == VIEW_MENU) {
            wmLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            wmLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // A fixed 50 dp strip converted to pixels for the current screen, with the width
            // following the content.
            wmLayoutParams.height = ScreenUtils.dip2px(mContext, 50.0f);
        }
        // Both offsets start at 0, the top-left corner set by the gravity above.
        wmLayoutParams.x = 0;
        wmLayoutParams.y = 0;

        return wmLayoutParams;
    }

    public void showFloatView() {
        if (isShowFloatView) {
            // -1 means the server has not been asked yet, so the state is fetched first and shown
            // on success. On failure nothing is shown and sdk_state stays -1, so the next call
            // retries.
            if (sdk_state == -1) {
                getUnreadState(mContext, new Callback() {
                    @Override
                    public void onSuccess() {
                        show();
                    }

                    @Override
                    public void onFailed() {

                    }
                });
            } else {
                show();
            }
        }
    }

    private void show() {
        createMainWindow();
        // The button is visible only when the server switch is 1, a user is logged in and the user
        // has not closed it. For example, a reply with data but no sdk_state defaults the switch
        // to 1, while a reply without data leaves it at -1, so the button stays hidden.
        if (sdk_state == 1 && UserInformation.getInstance().getLoginStatus() && !closeUntilNextOpen) {
            mFloatView.show();
            mFloatView.setShowing(true);
        }
    }

    public void setRoleData(RoleData roleData) {
        mRoleData = roleData;
    }

    /**
     * Only hides the button; the views stay in memory for a later show.
     */
    public void hideFloatView() {
        if (mFloatView != null) {
            mFloatView.hide();
            mFloatView.setShowing(false);
        }
    }

    /**
     * Resets sdk_state and role data so the next show fetches again; the unread counters keep
     * their last values.
     */
    public void destroyFloatView() {
        if (mFloatView != null) {
            mFloatView.setShowing(false);
        }
        removeMainWindow();
        removeMenuWindow();
        sdk_state = -1;
        mRoleData = null;
    }

    private void createMainWindow() {
        if (mFloatView == null) {
            mFloatView = new FloatView(mContext);
        }
    }

    private void createMenuWindow() {
        if (mMenuView == null) {
            mMenuView = new MenuView(mContext);
        }
        // Every newly created menu starts hidden.
        mMenuView.setVisibility(View.GONE);
    }

    /**
     * mFloatView is cleared only after both calls succeed; if either throws, the reference is kept
     * and show() will reuse that instance.
     */
    private void removeMainWindow() {
        if (mFloatView != null) {
            try {
                mFloatView.destroy();
                getWindowManager().removeView(mFloatView);
                mFloatView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void removeMenuWindow() {
        if (mMenuView != null) {
            try {
                getWindowManager().removeView(mMenuView);
                mMenuView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null until show() first runs, and again after destroyFloatView.
     */
    public FloatView getFloatView() {
        return mFloatView;
    }

    public MenuView getMenuView() {
        if (mMenuView == null) {
            createMenuWindow();
        }
        return mMenuView;
    }

    /**
     * Never returns null: when none was set, an empty RoleData is created and kept.
     */
    public RoleData getRoleData() {
        if (mRoleData == null) {
            mRoleData = new RoleData();
        }
        return mRoleData;
    }

    public int getAc_state() {
        return ac_state;
    }

    public void setAc_state(int ac_state) {
        this.ac_state = ac_state;
    }

    public int getFb_state() {
        return fb_state;
    }

    public void setFb_state(int fb_state) {
        this.fb_state = fb_state;
    }

    public int getAc_state_flag() {
        return ac_state_flag;
    }

    public void setAc_state_flag(int ac_state_flag) {
        this.ac_state_flag = ac_state_flag;
    }

    public int getFb_state_flag() {
        return fb_state_flag;
    }

    public void setFb_state_flag(int fb_state_flag) {
        this.fb_state_flag = fb_state_flag;
    }

    public boolean getFb_can_receive() {
        return fb_can_receive;
    }

    public void setFb_can_receive(boolean fb_can_receive) {
        this.fb_can_receive = fb_can_receive;
    }

    public int getSdk_state() {
        return sdk_state;
    }

    public void setSdk_state(int sdk_state) {
        this.sdk_state = sdk_state;
    }

    public boolean isCloseUntilNextOpen() {
        return closeUntilNextOpen;
    }

    public void setCloseUntilNextOpen(boolean closeUntilNextOpen) {
        this.closeUntilNextOpen = closeUntilNextOpen;
    }

    public interface Callback {
        void onSuccess();

        void onFailed();
    }

    public void getUnreadState(Context context, final Callback callback) {
        BusinessUtil.getUnreadState(context, new NetUtil.DataCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject response) {
                // A null response ends here, with neither onSuccess nor onFailed called.
                if (response != null) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        // Missing fields fall back to defaults: the switch to on and every counter
                        // to 0. A reply without a data object leaves all cached values unchanged
                        // but still reports success.
                        int sdk_state = data.optInt("sdk_state", 1);//SDK功能开关(1:开启，0:关闭),默认开启
                        int ac_state = data.optInt("ac_state", 0);
                        int ac_state_flag = data.optInt("ac_state_flag", 0);
                        int fb_state = data.optInt("fb_state", 0);
                        int fb_state_flag = data.optInt("fb_state_flag", 0);

                        setSdk_state(sdk_state);
                        setAc_state(ac_state);
                        setAc_state_flag(ac_state_flag);
                        setFb_state(fb_state);
                        setFb_state_flag(fb_state_flag);
                    }
                    if (callback != null)
                        callback.onSuccess();
                }
            }

            @Override
            public void callbackError(String error) {
                if (error != null)
                    Log.e(TAG, "getUnreadState error:" + error);
                // The button object is built even on failure, though the onFailed passed by
                // showFloatView does not show it.
                if (mFloatView == null) {
                    createMainWindow();
                }
                if (callback != null)
                    callback.onFailed();
            }
        });
    }

    /**
     * Sends only when fb_can_receive is false, zeroing fb_state_flag first as the rule on that
     * field requires. The reply is ignored apart from logging an error.
     */
    public void setUnreadState() {
        if (!fb_can_receive) {
            setFb_state_flag(0);
            BusinessUtil.setUnreadState(mContext, new NetUtil.DataCallback<JSONObject>() {
                @Override
                public void callbackSuccess(JSONObject response) {
                }

                @Override
                public void callbackError(String error) {
                    if (error != null)
                        Log.e(TAG, "setUnreadState error:" + error);
                }
            });
        }
    }
}
