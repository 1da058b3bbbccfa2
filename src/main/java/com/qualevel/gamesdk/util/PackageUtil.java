/*
 * Computes a Base64 SHA digest of the running app's signing certificate. It asks the
 * PackageManager for the app's own package with signature data, hashes a signature and encodes the
 * digest, and returns null when the lookup or the hash cannot be done.
 */
package com.qualevel.gamesdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageUtil {
    public static String getKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Returns inside the loop, so only the first signature is ever hashed.
                // Base64.DEFAULT also ends the text with a newline, which a caller comparing
                // hashes has to trim.
                return Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }

        return null;
    }
}
