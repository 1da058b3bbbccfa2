/*
 * Holds the SDK's fixed settings as public static final String constants. These are keys and
 * identifiers for the platform and for third-party analytics and ad services, the product's
 * channel, region, game and product codes, and the platform server address. Being compile-time
 * constants, their values are copied into calling classes when those are compiled, so changing one
 * means rebuilding the code that uses it.
 */
package com.qualevel.gamesdk.crop;

public class SDKConfig {

    public final static String GOOGLE_API_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    /**
     * 密码重置签名密钥
     */
    public final static String SECRETKEY = "YOUR_SECRET_KEY";
    public final static String PASSPORTKEY = "YOUR_PASSPORT_KEY";
    /**
     * 產品渠道
     */
    public final static String PTCODE = "gm99";
    /**
     * 所在地域
     */
    public final static String LOCATION = "tw";
    /**
     * RegisterCallBack asks AtlasGameSDK.reflectValueSDKConfigValue for "GAMECODE" by name, so
     * that string and this field's name must stay identical.
     */
    public final static String GAMECODE = "ms";
    /**
     * 所屬产品ID
     */
    public final static String PRODUCTID = "20";
    /**
     * 平台服务器地址 (the platform server; here its stand-in on this machine)
     */
    public final static String SERVER_URL = "http://127.0.0.1:18099";

    /**
     * Chartboost
     */
    public final static String CHARTBOOST_APP_ID = "YOUR_CHARTBOOST_APP_ID";
    public final static String CHARTBOOST_APP_SIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE";

    /**
     * AppsFlyer
     */
    public final static String APPFLYER_KEY = "YOUR_APPSFLYER_KEY";

    /**
     * Analytics
     */
    public final static String GA_USER_ID = "YOUR_GA_TRACKING_ID";


    /**
     * Google Adwords
     */
    public final static String ADWORDS_APP_ID = "YOUR_ADWORDS_APP_ID";
    public final static String ADWORDS_APP_INSTALL_LABEL = "YOUR_ADWORDS_INSTALL_LABEL";
    /**
     * Unlike the other Adwords entries this is a decimal amount, though it is still stored as
     * text.
     */
    public final static String ADWORDS_APP_INSTALL_VALUE = "0.00";
    public final static String ADWORDS_PURCHASE_LABEL = "YOUR_ADWORDS_PURCHASE_LABEL";

    /**
     * Facebook
     */
    public final static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * Inmobi
     */
    public final static String INMOBI_APP_ID = "YOUR_INMOBI_APP_ID";
}
