/*
 * Static helpers. One reads an SDKConfig constant by name through reflection; the other fills an
 * ad pixel URL's placeholders and fires it through AdReporter.
 */
package com.qualevel.gm99.crop.framework;

import com.qualevel.gamesdk.crop.SDKConfig;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;

import standin.AdReporter;

public class AtlasGameSDK {
    /**
     * The value of SDKConfig's constant of that name, or null where there is none.
     */
    public static String reflectValueSDKConfigValue(String name) {
        try {
            // getField finds only public fields, and get(null) needs a static one; a constant of 5
            // comes back as "5".
            return String.valueOf(SDKConfig.class.getField(name).get(null));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fires an ad pixel for this device: <<MD5_HASH>> becomes the MD5 of the advertising id, <<RANDOM>> a random number.
     */
    public static void fireFLDPixel(String adid, String url) {
        try {
            // A null adid is hashed as the text "null".
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(adid).getBytes("UTF-8"));
            // Signum 1 reads the digest as a positive number, and %032x keeps leading zeros so the
            // result is always 32 hex digits.
            String md5 = String.format("%032x", new BigInteger(1, digest));
            String random = String.valueOf(Math.abs(new Random().nextLong()));
            AdReporter.firePixel(url.replace("<<MD5_HASH>>", md5).replace("<<RANDOM>>", random));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
