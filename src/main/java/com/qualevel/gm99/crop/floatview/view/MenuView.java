/*
 * A vertical panel of two white text lines, placed in the manager's window with VIEW_MENU
 * parameters moved along x. Its setVisibility override rereads UserInformation and the manager's
 * RoleData each time the panel is made visible, so every opening shows the current account and
 * role.
 */
package com.qualevel.gm99.crop.floatview.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevel.gm99.crop.data.UserInformation;
import com.qualevel.gm99.crop.floatview.FloatViewManagerImpl;
import com.qualevel.gm99.crop.floatview.model.RoleData;
import com.qualevel.gm99.crop.utils.ScreenUtils;

/**
 * The float view's menu, beside the button: the account and the role that the game reported.
 * It stands in the manager's window from its creation; it is filled each time it opens.
 */
public class MenuView extends LinearLayout {
    private final FloatViewManagerImpl manager;
    private final TextView accountText;
    private final TextView roleText;

    public MenuView(Context context) {
        super(context);
        manager = FloatViewManagerImpl.getInstance(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF263238);
        accountText = new TextView(context);
        roleText = new TextView(context);
        accountText.setTextColor(Color.WHITE);
        roleText.setTextColor(Color.WHITE);
        addView(accountText);
        addView(roleText);
        WindowManager.LayoutParams params = manager.getLayoutParams(FloatViewManagerImpl.VIEW_MENU);
        // Moved 60 dp along x, more than the button's 50 dp minimum width.
        params.x = ScreenUtils.dip2px(context, 60.0f);
        manager.getWindowManager().addView(this, params);
    }

    @Override
    public void setVisibility(int visibility) {
        // Hiding skips the refresh; only making the panel visible rereads the data.
        if (visibility == View.VISIBLE) {
            UserInformation user = UserInformation.getInstance();
            // Before login the name and id are null, and the line reads "Account: null (ID null)".
            accountText.setText("Account: " + user.getUserName() + " (ID " + user.getUserId() + ")");
            RoleData role = manager.getRoleData();
            // After a report of Mage on s3, this line reads "Role: Mage on server s3".
            roleText.setText(role.getRoleName() == null ? "No role yet"
                    : "Role: " + role.getRoleName() + " on server " + role.getServerId());
        }
        super.setVisibility(visibility);
    }
}
