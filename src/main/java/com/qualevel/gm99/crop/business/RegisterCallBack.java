/*
 * Handles the platform server's reply to an account registration. A reply whose result is 1 logs
 * the new user in: the shared UserInformation singleton is filled from data and marked logged in
 * as a normal user, and the name and password are saved for auto-login. The floating view is then
 * shown, the game's login callback receives the session map, and the caller's IRegisterCallback is
 * told of success. Any other result, or a network error, goes only to RegisterCallbackError.
 */
package com.qualevel.gm99.crop.business;

import android.content.Context;

import com.qualevel.gamesdk.callback.CallbackInstance;
import com.qualevel.gm99.crop.data.UserInformation;
import com.qualevel.gm99.crop.data.UserType;
import com.qualevel.gm99.crop.floatview.FloatViewManagerImpl;
import com.qualevel.gm99.crop.framework.AtlasGameSDK;
import com.qualevel.gm99.crop.utils.ApplicationPrefUtils;
import com.qualevel.gm99.crop.utils.NetUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterCallBack implements NetUtil.DataCallback<JSONObject>
{
    private Context mContext;
    private String mPasswd;
    private IRegisterCallback registerCallBack = null;

    public interface IRegisterCallback
    {
        /**
         *注册成功的回调接口
         **/
        void RegisterCallbackSuccess(String msg);

        /**
         *注册失败的回调接口
         **/
        void RegisterCallbackError(String errorMessage);
    }

    /**
     * reCallback is called on every path without a null check, so it must be non-null.
     */
    public RegisterCallBack(Context context, String passwd, IRegisterCallback reCallback)
    {
        this.mContext = context;
        this.mPasswd = passwd;
        this.registerCallBack = reCallback;
    }

    @Override
    public void callbackSuccess(JSONObject response)
    {
        // optInt yields 0 when result is missing or not a number, so such replies count as
        // failures and their msg is passed on.
        int flagInt = response.optInt("result");
        String msg = response.optString("msg");
        if(flagInt == 1)
        {
            JSONObject data = response.optJSONObject("data");
            UserInformation.getInstance().updateUserProfile(data);
            UserInformation.getInstance().setLoginStatus(true);
            UserInformation.getInstance().setUserType(UserType.NORMAL_TYPE);

            // Runs after setUserType, so the saved type is always NORMAL_TYPE.
            ApplicationPrefUtils.setUserType(mContext, UserInformation.getInstance().getUserType().toString());

            ApplicationPrefUtils.setRememberUserData(mContext, UserInformation.getInstance().getUserName());
            // The password given to the constructor is stored next to the user name above, so a
            // later auto-login can reuse both.
            ApplicationPrefUtils.setRememberPwdData(mContext, this.mPasswd);
            ApplicationPrefUtils.setAutoLoginFlag(mContext, true);

            UserInformation.getInstance().setDeeplinkType(0);
            UserInformation.getInstance().setFirstRunFlag(0);

            // These keys are what the game's login callback receives; userId and timeStamp come
            // from the profile loaded just above.
            Map<String, String> resultMap = new HashMap<String, String>();
            resultMap.put("userType", UserInformation.getInstance().getUserType().toString());
            resultMap.put("userId", UserInformation.getInstance().getUserId());

            String gameToken = data.optString("GAME_TOKEN");
            // The server's GAME_TOKEN reaches the game under the key sign.
            resultMap.put("sign", gameToken);

            resultMap.put("timeStamp", UserInformation.getInstance().getTimeStamp());
            resultMap.put("dev", "android");
            resultMap.put("gameCode", AtlasGameSDK.reflectValueSDKConfigValue("GAMECODE"));
            resultMap.put("channelId", "googlePlay");

            // On a first call this may wait for a server request before anything appears; see
            // FloatViewManagerImpl.showFloatView.
            FloatViewManagerImpl.getInstance(mContext).showFloatView();

            // Login callback API
            CallbackInstance.getInstance().getLoginCallback().onResult(1, resultMap);

            // Success is reported to the registration UI only after the game's login callback has
            // run.
            this.registerCallBack.RegisterCallbackSuccess("登录成功");
            String adid = UserInformation.getInstance().getGpid();
            String registerFL = "http://ad.doubleclick.net/ddm/activity/src=6121920;cat=uphv4fhc;type=invmedia;dc_muid=<<MD5_HASH>>;ord=<<RANDOM>>";
            AtlasGameSDK.fireFLDPixel(adid, registerFL);
        }
        else
        {
            this.registerCallBack.RegisterCallbackError(msg);
        }
    }

    @Override
    public void callbackError(String error)
    {
        this.registerCallBack.RegisterCallbackError(error);
    }
}
