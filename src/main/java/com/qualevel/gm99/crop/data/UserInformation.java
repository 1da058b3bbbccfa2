/*
 * Process-wide singleton for the current account. updateUserProfile fills the id, name, timestamp
 * and token from a server answer. The login flag, the user type and the device id (gpid) are each
 * set separately through their setters.
 */
package com.qualevel.gm99.crop.data;

import org.json.JSONObject;

/**
 * The logged-in user, as the platform server answered it.
 */
public class UserInformation {
    private static final UserInformation instance = new UserInformation();

    /**
     * Starts false and changes only through setLoginStatus; updateUserProfile leaves it alone.
     */
    private boolean loginStatus = false;
    private UserType userType;
    private String userId;
    private String userName;
    private String timeStamp;
    private String token;
    /**
     * Filled by sqSDKInit from ANDROID_ID; stays null until then.
     */
    private String gpid;
    private int deeplinkType;
    private int firstRunFlag;

    private UserInformation() {
    }

    public static UserInformation getInstance() {
        return instance;
    }

    /**
     * optString turns a missing key into an empty string, so after an answer without GAME_TOKEN
     * the token is "" rather than null. Before the first call these fields are null.
     */
    public void updateUserProfile(JSONObject data) {
        userId = data.optString("USERID");
        userName = data.optString("USERNAME");
        timeStamp = data.optString("TIMESTAMP");
        token = data.optString("GAME_TOKEN");
    }

    public boolean getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(boolean loginStatus) {
        this.loginStatus = loginStatus;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getToken() {
        return token;
    }

    public String getGpid() {
        return gpid;
    }

    public void setGpid(String gpid) {
        this.gpid = gpid;
    }

    public void setDeeplinkType(int deeplinkType) {
        this.deeplinkType = deeplinkType;
    }

    public void setFirstRunFlag(int firstRunFlag) {
        this.firstRunFlag = firstRunFlag;
    }
}
