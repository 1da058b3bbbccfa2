/*
 * Robolectric tests for the floating button and its menu, driven through MainActivity. GameHost
 * launches the activity and registers users, and PlatformServer's settings are switched for some
 * cases. The tests cover the button after login, the menu text, hiding on pause, removal on
 * destroy, the three conditions that keep the button off, and the unread-state round trip.
 */
package com.gm99.ms;

import static com.gm99.ms.GameHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.qualevel.gm99.crop.floatview.FloatViewManagerImpl;
import com.qualevel.gm99.crop.floatview.view.FloatView;
import com.qualevel.gm99.crop.floatview.view.MenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class FloatViewTest {

    private static FloatViewManagerImpl manager() {
        return FloatViewManagerImpl.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Null-safe so it can be called when the manager holds no button; isShown is true only when
     * the view and all its ancestors are visible.
     */
    private static boolean shown() {
        FloatView button = manager().getFloatView();
        return button != null && button.isShown();
    }

    @Test
    public void afterLoginTheButtonShowsAndItsMenuTheAccountAndRole() throws Exception {
        ActivityController<MainActivity> controller = GameHost.launch();
        GameHost.register(controller.get(), "dave");
        // The button appears asynchronously after registration, so the test polls instead of
        // asserting at once.
        assertTrue(waitFor(FloatViewTest::shown));
        controller.get().reportServerCode("{\"roleId\":\"r9\",\"roleName\":\"Mage\",\"serverid\":\"s3\"}");
        FloatView button = manager().getFloatView();
        button.performClick();
        MenuView menu = manager().getMenuView();
        assertTrue(menu.isShown());
        // The first child is the account line and the second the role line, matching MenuView's
        // add order.
        assertTrue(((TextView) menu.getChildAt(0)).getText().toString().startsWith("Account: dave"));
        assertEquals("Role: Mage on server s3", ((TextView) menu.getChildAt(1)).getText().toString());
        button.performClick();
        assertFalse(menu.isShown());

        // Pause must hide the button and resume must bring it back, because the user is still
        // logged in.
        controller.pause();
        assertFalse(shown());
        controller.resume();
        assertTrue(shown());
        controller.pause().stop().destroy();
        GameHost.idle();
        assertFalse(button.isAttachedToWindow());
        assertFalse(menu.isAttachedToWindow());
        assertNull(manager().getFloatView());
    }

    @Test
    public void noButtonWhenTheServerOrTheManifestTurnsItOffOrTheServerIsUnreachable() throws Exception {
        // A server sdkState of 0 must leave the manager's sdk_state at 0 and the button hidden;
        // the finally block restores 1 for later cases.
        PlatformServer.sdkState = 0;
        try {
            MainActivity activity = GameHost.launch().get();
            GameHost.register(activity, "erin");
            assertTrue(waitFor(() -> manager().getSdk_state() == 0));
            assertFalse(shown());
            activity.Logout();
            GameHost.idle();
        } finally {
            PlatformServer.sdkState = 1;
        }

        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putBoolean(FloatViewManagerImpl.SHOW_KEY, false);
        MainActivity activity = GameHost.launch().get();
        GameHost.register(activity, "frank");
        GameHost.settle();
        assertNull(manager().getFloatView());
        activity.Logout();
        GameHost.idle();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putBoolean(FloatViewManagerImpl.SHOW_KEY, true);

        ActivityController<MainActivity> controller = GameHost.launch();
        GameHost.register(controller.get(), "gina");
        assertTrue(waitFor(FloatViewTest::shown));
        controller.pause().stop().destroy();
        // With the server down, the test waits for a log line under the manager's TAG and then
        // checks that the button stays hidden.
        PlatformServer.stop();
        try {
            GameHost.relaunch();
            assertTrue(waitFor(() -> !ShadowLog.getLogsForTag(FloatViewManagerImpl.TAG).isEmpty()));
            assertFalse(shown());
        } finally {
            PlatformServer.start(GameHost.SERVER_FILES);
        }
    }

    @Test
    public void setUnreadStateClearsTheFeedbackFlagOnTheServer() throws Exception {
        GameHost.register(GameHost.launch().get(), "hank");
        assertTrue(waitFor(FloatViewTest::shown));
        assertEquals(1, manager().getFb_state_flag());
        manager().setFb_can_receive(false);
        manager().setUnreadState();
        GameHost.settle();
        // The local flag is reset to 1 first, so reading 0 afterwards can only come from the value
        // the server stored.
        manager().setFb_state_flag(1);
        manager().getUnreadState(RuntimeEnvironment.getApplication(), null);
        assertTrue(waitFor(() -> manager().getFb_state_flag() == 0));
        // The account flag must stay 1, which shows that only the feedback state changed.
        assertEquals(1, manager().getAc_state_flag());
    }
}
