/*
 * Drives the app under Robolectric as a device and the game would. launch prepares PlatformServer,
 * the device id, the package signature and external storage, clears singletons that an earlier
 * test left in the process, then hands over to relaunch, which builds MainActivity and starts the
 * PushSmsService it asked for. Every other helper assumes launch has run in the current test. The
 * game's side is read back from log lines under UnityPlayer.TAG, and a person's side is played by
 * filling and pressing views found in a dialog's view tree. advance moves the main looper and a
 * kept wall-clock offset together so that due alarms reach the service, and movedOn is the only
 * state, reset by each launch.
 */
package com.gm99.ms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualevel.gm99.crop.data.UserInformation;
import com.qualevel.gm99.crop.floatview.FloatViewManagerImpl;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import standin.PlatformServer;

/**
 * Hosts the app as a device and the game would, for the tests and the start example: the server stand-in, a signed
 * package, MainActivity with the service it starts, alarms delivered as the clock moves on, and a person's part on a dialog.
 */
public class GameHost {
    /**
     * Tests write files here that the app then downloads: MainActivityTest writes ms-update.apk
     * here and fetches it from SDKConfig.SERVER_URL + "/files/ms-update.apk".
     */
    public static final File SERVER_FILES = new File("target/server-files");
    /** The package's signing certificate, as a device holds it. */
    public static final String CERTIFICATE = "308201a53082010ea0030201020204";
    /**
     * Milliseconds that advance has added since the last launch; System.currentTimeMillis does not
     * move with the looper, so alarm due times are compared against now plus this offset.
     */
    private static long movedOn;

    /**
     * Must be the first call in every test: the device state that MainActivity reads is set and
     * old singletons are cleared before relaunch, so the new activity and service start from them.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        PlatformServer.start(SERVER_FILES);
        movedOn = 0;
        Application app = RuntimeEnvironment.getApplication();
        // Fixed ANDROID_ID: LoginTest expects the guest account name and the ad pixel's dc_muid to
        // follow from this exact value, so changing it breaks those assertions.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e41");
        // Gives the package a single signature built from CERTIFICATE; MainActivityTest recomputes
        // the logged keyhash from the same bytes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(CERTIFICATE)};
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's card, writable
        // one process per device: the singletons of an earlier test's app go
        PushSmsService.Instance = null;
        // FloatViewManagerImpl keeps its instance in a private static field named
        // floatViewManagerImpl, reached by reflection; if that field is renamed, getDeclaredField
        // throws NoSuchFieldException and every launch fails.
        Field manager = FloatViewManagerImpl.class.getDeclaredField("floatViewManagerImpl");
        manager.setAccessible(true);
        manager.set(null, null);
        // The login status is held by the UserInformation singleton across tests in one process,
        // so it is set back to logged out.
        UserInformation.getInstance().setLoginStatus(false);
        return relaunch();
    }

    /** Starts MainActivity again in the same process, and the service it asks for. */
    public static ActivityController<MainActivity> relaunch() {
        // setup() takes the activity through create, start, resume and visible; a service the
        // activity starts is only recorded, so it is built here and given one start command (flags
        // 0, startId 1). Only the first recorded start is taken; any later ones stay queued until
        // advance drains them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(PushSmsService.class, service).create().startCommand(0, 1);
        }
        // Runs the work posted during start-up, so the start-up dialog and callbacks exist when
        // the caller looks.
        idle();
        return controller;
    }

    public static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for up to five seconds of real time. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times with 10 ms pauses, about five seconds, idling the looper after
        // each pause so that callbacks posted by background requests run; the final call decides
        // the result, so a condition that turns true on the last pass still counts.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            LockSupport.parkNanos(10000000L); // real time: Robolectric's clock stands still in Thread.sleep
            idle();
        }
        return condition.call();
    }

    /** Lets the requests under way finish: a third of a second of real time. */
    public static void settle() {
        // Unlike waitFor this has no exit condition and always spends 30 rounds of 10 ms, which
        // suits checks that something did not happen.
        for (int i = 0; i < 30; i++) {
            LockSupport.parkNanos(10000000L);
            idle();
        }
    }

    /** Registers a new account through the login view, as a person would, and returns what the game got. */
    public static JSONObject register(MainActivity activity, String account) throws Exception {
        // The count before the login locates the new message by index even when earlier messages
        // exist: with 1 received, the login result is read at index 1.
        int received = unity().size();
        activity.Login();
        idle();
        Dialog loginView = ShadowDialog.getLatestDialog();
        // Fields are filled in layout order, account then password, and the password is derived
        // from the account: "alice" gets "pw-alice".
        fill(loginView, account, "pw-" + account);
        press(loginView, "Register");
        assertTrue(waitFor(() -> unity().size() > received));
        String login = unity().get(received);
        assertTrue(login, login.startsWith("PlatformSdk.OnLoginSuccess("));
        // Strips the call wrapper: for PlatformSdk.OnLoginSuccess({...}) it keeps what lies
        // between the first '(' and the last character, which is dropped.
        return new JSONObject(login.substring(login.indexOf('(') + 1, login.length() - 1));
    }

    /**
     * Moves the clock on. The device's wall clock is the host's, so the time moved on is kept here, and each alarm
     * (the app sets wall-clock alarms) that falls due in it reaches the service that it was set for.
     */
    public static void advance(long seconds) {
        // The looper clock moves first so that delayed handler work runs; scheduled alarms are
        // only fired below, through fireAlarm.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
        // Example: advance(59) then advance(2) gives movedOn 61000, so an alarm set 60 s ahead
        // fires on the second call only.
        movedOn += seconds * 1000;
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Compares each alarm's trigger time with the host clock plus the kept offset, so any
            // alarm at or before the shifted now fires.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + movedOn) {
                alarms.fireAlarm(alarm);
            }
        }
        Intent intent;
        // Each fired alarm records a start-service intent; the loop hands every one to the running
        // PushSmsService and always drains the queue, so with no instance the intents are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PushSmsService.Instance != null) {
                PushSmsService.Instance.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** What the game has received so far. */
    public static List<String> unity() {
        // The list is rebuilt from the whole log on every call, so indexes into it stay stable
        // within one test.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Fills the dialog's text fields in their order. */
    public static void fill(Dialog dialog, String... values) {
        // Collects EditTexts depth-first from the decor view; more values than fields throws
        // IndexOutOfBoundsException, and fewer values leave the later fields untouched.
        List<View> fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<View>());
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.get(i)).setText(values[i]);
        }
    }

    /** Presses the dialog's button with that label. */
    public static void press(Dialog dialog, String label) {
        for (View button : views(dialog.getWindow().getDecorView(), Button.class, new ArrayList<View>())) {
            // Only visible buttons count, so a hidden button with the same label is skipped; the
            // first match in depth-first order wins, and no match throws.
            if (button.isShown() && label.contentEquals(((Button) button).getText())) {
                button.performClick();
                // Runs the work the click posted before the caller inspects the result.
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + label);
    }

    /** The texts that the dialog shows, its fields' and buttons' among them. */
    public static String texts(Dialog dialog) {
        StringBuilder texts = new StringBuilder();
        for (View view : views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<View>())) {
            // EditText and Button are TextViews too, so entries, labels and button captions are
            // all joined with " | " in layout order, leaving out hidden and empty views.
            if (view.isShown() && ((TextView) view).getText().length() > 0) {
                texts.append(texts.length() == 0 ? "" : " | ").append(((TextView) view).getText());
            }
        }
        return texts.toString();
    }

    /**
     * Depth-first, a parent before its children, appending into the list passed in and returning
     * that same list.
     */
    private static List<View> views(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
