/*
 * Runs login flows end to end against PlatformServer, through the app's dialogs and through the
 * SDK's API: registering and logging in again on restart, refusals that keep the login view open,
 * the user center, guest login and the chat link. Each test starts with GameHost.launch, which
 * clears what the previous test left, and reads the game's side through GameHost.unity.
 */
package com.gm99.ms;

import static com.gm99.ms.GameHost.fill;
import static com.gm99.ms.GameHost.press;
import static com.gm99.ms.GameHost.texts;
import static com.gm99.ms.GameHost.unity;
import static com.gm99.ms.GameHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.qualevel.gamesdk.AtlasGameSDKApi;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AdReporter;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * After registering, a restart in the same process must log in without showing a new dialog:
     * the latest dialog stays the same object, and the second game message carries the same uid
     * with a fresh token.
     */
    @Test
    public void registeringLogsInAndTheNextStartLogsInWithNoView() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch();
        JSONObject first = GameHost.register(controller.get(), "alice");
        // A successful register closes the login view.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(first.getString("token").length() > 0);
        assertTrue(first.getLong("timeStamp") > 0);
        String pixel = ShadowLog.getLogsForTag(AdReporter.TAG).get(0).msg; // dc_muid: MD5 of the device's id
        assertTrue(pixel, pixel.matches(".*;dc_muid=fdd38d518baeaefb7209dd4efed84648;ord=\\d+"));

        // Unlike launch, relaunch keeps the process singletons, so the stored login is still there
        // for the new activity.
        controller.pause().stop().destroy();
        MainActivity activity = GameHost.relaunch().get();
        // The dialog the new start shows; it is still the latest dialog after Login only if Login
        // opened none.
        Dialog prompt = ShadowDialog.getLatestDialog();
        activity.Login();
        assertTrue(waitFor(() -> unity().size() == 2));
        assertSame(prompt, ShadowDialog.getLatestDialog());
        // The pattern removes everything up to the first '(' and a trailing ')', leaving the JSON
        // argument, as GameHost.register does.
        JSONObject again = new JSONObject(unity().get(1).replaceAll("^[^(]*\\(|\\)$", ""));
        assertEquals(first.getString("uid"), again.getString("uid"));
        assertNotEquals(first.getString("token"), again.getString("token"));
    }

    /**
     * Refused input must put the message in the view and keep the view showing; the view's current
     * texts serve as the failure message, so a different wording is visible in the report.
     */
    private static void assertRefused(Dialog loginView, String button, String message, String... fields) throws Exception {
        fill(loginView, fields);
        press(loginView, button);
        assertTrue(texts(loginView), waitFor(() -> texts(loginView).contains(message)));
        assertTrue(loginView.isShowing());
    }

    @Test
    public void errorsShowInTheLoginViewWhichStaysAndLogoutShowsItAgain() throws Exception {
        MainActivity activity = GameHost.launch().get();
        GameHost.register(activity, "bob");
        activity.Logout();
        GameHost.idle();
        activity.Login();
        GameHost.idle();
        Dialog loginView = ShadowDialog.getLatestDialog();
        assertRefused(loginView, "Log in", "Wrong account or password", "bob", "wrong");
        assertRefused(loginView, "Register", "The account bob is already taken", "bob", "pw");
        assertRefused(loginView, "Register", "Please enter an account", "", "pw");
        // None of the refusals reached the game: the one message is the login from the earlier
        // register.
        assertEquals(1, unity().size());

        // Logout opens a fresh login view, a different Dialog object that offers Register.
        activity.Logout();
        GameHost.idle();
        assertNotSame(loginView, ShadowDialog.getLatestDialog());
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Register"));
    }

    @Test
    public void theUserCenterShowsTheAccount() throws Exception {
        MainActivity activity = GameHost.launch().get();
        JSONObject login = GameHost.register(activity, "carol");
        activity.OpenUserCenter();
        GameHost.idle();
        Dialog center = ShadowDialog.getLatestDialog();
        // Account and ID sit in one text, separated by a line break.
        assertTrue(texts(center).contains("Account: carol\nID: " + login.getString("uid")));
        press(center, "Close");
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
            logs.add(item.msg);
        }
        // A missing onViewShow would give index -1, which is still less than the dismiss index, so
        // the next assertion checks that it is present.
        assertTrue(logs.toString(), logs.indexOf("userCenter: onViewShow") < logs.indexOf("userCenter: onViewDismiss"));
        assertTrue(logs.contains("userCenter: onViewShow"));
    }

    @Test
    public void guestLoginKeepsTheDeviceAccountAndFacebookIsRefused() throws Exception {
        MainActivity activity = GameHost.launch().get();
        // A separate SDK object for the GM99 platform, working on the same activity and
        // PlatformServer as the app.
        AtlasGameSDKApi api = new AtlasGameSDKApi(AtlasGameSDKApi.PLATFORM.GM99);
        List<Map<String, String>> results = new ArrayList<>();
        api.sqSDKGuestLogin(activity, (stateCode, params) -> results.add(params));
        assertTrue(waitFor(() -> results.size() == 1));
        api.sqSDKGuestLogin(activity, (stateCode, params) -> results.add(params));
        assertTrue(waitFor(() -> results.size() == 2));
        // Two guest logins on one device give the same userId; the chat page below names the
        // account after the device id set in GameHost.launch.
        assertEquals(results.get(0).get("userId"), results.get(1).get("userId"));
        assertTrue(api.sqSDKhasLogin());

        api.sqSDKFacebookLogin(activity, (stateCode, params) -> results.add(params));
        // The refusal arrives through the callback at once: results.get(2) is read with no
        // waiting.
        assertEquals("Facebook sign-in is not available", results.get(2).get("msg"));

        api.sqSDKPresentOnlineChatView(activity);
        // The chat view is an ACTION_VIEW intent, and its URL is fetched directly to check the
        // page PlatformServer serves for the guest account.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("<html><body>Customer service for guest_5e1f0c2a9b7d3e41</body></html>",
                IOUtils.toString(new URL(chat.getDataString()), "UTF-8"));
    }
}
