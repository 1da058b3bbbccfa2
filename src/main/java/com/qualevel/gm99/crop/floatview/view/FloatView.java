/*
 * Builds the floating button from a TextView and places it through the manager's WindowManager
 * with VIEW_MAIN layout parameters. Show, hide and destroy only change visibility and listeners;
 * hide and destroy also close the menu if it was ever opened.
 */
package com.qualevel.gm99.crop.floatview.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.qualevel.gm99.crop.floatview.FloatViewManagerImpl;
import com.qualevel.gm99.crop.utils.ScreenUtils;

/**
 * The floating button (placeholder art: a solid square with a word); a tap opens or closes the menu.
 * It stands in the manager's window from its creation, hidden until shown.
 */
public class FloatView extends TextView {
    private final FloatViewManagerImpl manager;
    private boolean showing = false;
    /**
     * Null until the first tap fetches it from the manager; until then closeMenu does nothing.
     */
    private MenuView menu;

    public FloatView(Context context) {
        super(context);
        manager = FloatViewManagerImpl.getInstance(context);
        setText("GM99");
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFFE65100);
        setGravity(Gravity.CENTER);
        // At least 50 dp wide, converted to pixels with the display density.
        setMinWidth(ScreenUtils.dip2px(context, 50.0f));
        setVisibility(View.GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menu = manager.getMenuView();
                // Setting the menu to VISIBLE makes MenuView refresh its account and role text
                // first.
                menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        manager.getWindowManager().addView(this, manager.getLayoutParams(FloatViewManagerImpl.VIEW_MAIN));
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
        // Closing the menu here keeps it from staying up after its button is gone.
        closeMenu();
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public void destroy() {
        setOnClickListener(null);
        closeMenu();
    }

    private void closeMenu() {
        if (menu != null) {
            menu.setVisibility(View.GONE);
        }
    }
}
