/*
 * Plays a file of calls against a launched MainActivity and prints what changed after each one.
 * Every line is echoed, then handled by a GameHost helper or passed to a MainActivity method by
 * reflection, then followed by settle and report. The counters and last-seen strings carry state
 * from one report to the next, so only new game messages, log lines, toasts and notifications are
 * printed, and the dialog and floating button only when their text or state changed. menu is set
 * by tap and read by report.
 */
package com.gm99.ms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.qualevel.gamesdk.AtlasGameSDKApi;
import com.qualevel.gm99.crop.floatview.FloatViewManagerImpl;
import com.qualevel.gm99.crop.floatview.view.FloatView;
import com.qualevel.gm99.crop.floatview.view.MenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: Android hosted by Robolectric, MainActivity launched as a device would, and the game's and a person's
 * part played from a file of calls (-Dcalls=FILE, one a line; see the README). It prints what the game receives,
 * the app's and the SDK's log lines, and each toast, dialog, notification and state of the floating button.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Number of items already printed from each growing list; report prints from these indexes on.
     */
    private int unitySeen;
    private int logsSeen;
    private int toastsSeen;
    private int notificationsSeen;
    /**
     * Last dialog texts and floating-button state, compared so that only changes are printed.
     */
    private String dialogSeen = "";
    private String floatSeen = "";
    /**
     * The menu view captured on a tap; it stays null until the first tap.
     */
    private MenuView menu;

    @Test
    public void start() throws Exception {
        MainActivity activity = GameHost.launch().get();
        report();
        // The calls property must name a readable file; without it Paths.get receives null and
        // throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits off the first word: "fill bob pw" gives fill and "bob pw".
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("fill")) {
                // fill splits the rest on single spaces, so field values cannot hold spaces, while
                // press takes the whole rest as one label.
                GameHost.fill(ShadowDialog.getLatestDialog(), rest.split(" "));
            } else if (words[0].equals("press")) {
                GameHost.press(ShadowDialog.getLatestDialog(), rest);
            } else if (words[0].equals("tap")) {
                FloatViewManagerImpl.getInstance(activity).getFloatView().performClick();
                menu = FloatViewManagerImpl.getInstance(activity).getMenuView(); // the tap made it
            } else if (words[0].equals("wait")) {
                // wait N moves the clock on N seconds, firing the alarms that fall due.
                GameHost.advance(Long.parseLong(rest));
            } else {
                call(activity, words[0], rest);
            }
            // After each call, settle lets requests under way finish before the report.
            GameHost.settle();
            report();
        }
    }

    /** Calls MainActivity's public method by name, as Unity does: a one-string method takes the rest of the line. */
    private static void call(MainActivity activity, String name, String rest) throws Exception {
        // Takes the first public method, inherited ones included, whose name and argument count
        // match; for one parameter the whole rest is one argument, otherwise it is split on
        // spaces, and an empty rest means none. Example: "NotificationMessageBySeconds 7 Energy
        // Full 60" gives four strings.
        for (Method method : MainActivity.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            String[] args = types.length == 1 ? new String[]{rest} : rest.isEmpty() ? new String[0] : rest.split(" ");
            if (method.getName().equals(name) && args.length == types.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // Only int parameters are parsed; every other parameter gets the raw string,
                    // so invoke fails for other types.
                    values[i] = types[i] == int.class ? Integer.valueOf(args[i]) : args[i];
                }
                Object result = method.invoke(activity, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("  returns " + result);
                }
                return;
            }
        }
        // No method matched both the name and the argument count.
        throw new IllegalArgumentException("MainActivity has no " + name + " for: " + rest);
    }

    private void report() {
        List<String> unity = GameHost.unity();
        // Prints only the messages past the count already seen, moving the count on.
        for (; unitySeen < unity.size(); unitySeen++) {
            System.out.println("  unity: " + unity.get(unitySeen));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            // The counter passes every log line, but only INFO lines from MainActivity and the SDK
            // are printed.
            if (item.type == Log.INFO && (item.tag.equals(MainActivity.TAG) || item.tag.equals(AtlasGameSDKApi.TAG))) {
                System.out.println("  log: " + item.msg.trim());
            }
        }
        // Only the latest toast's text is printed, so two toasts in one step show as one.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String texts = dialog != null && dialog.isShowing() ? GameHost.texts(dialog) : "";
        // A dialog is printed when its texts are not empty and differ from the last report; a
        // closed dialog records an empty string, so the same texts showing again are printed
        // again.
        if (!texts.equals(dialogSeen) && !texts.isEmpty()) {
            System.out.println("  dialog: " + texts);
        }
        dialogSeen = texts;
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        for (; notificationsSeen < posted.size(); notificationsSeen++) {
            Notification notification = posted.get(notificationsSeen);
            System.out.println("  notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        FloatViewManagerImpl manager = FloatViewManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        FloatView button = manager.getFloatView();
        // Shown requires the button both to exist and to be shown.
        String state = button != null && button.isShown() ? "shown" : "not shown";
        if (menu != null && menu.isShown()) {
            // The menu's first two children are read as TextViews, and their texts are added to
            // the state.
            state += ", menu: " + ((TextView) menu.getChildAt(0)).getText() + " | " + ((TextView) menu.getChildAt(1)).getText();
        }
        if (!state.equals(floatSeen)) {
            System.out.println("  float button: " + state);
        }
        floatSeen = state;
    }
}
