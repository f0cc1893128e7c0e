package com.dalrinor.music;

import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper {
    /**
     * Colours the status bar with the app's dark primary colour.
     */
    public static void styleWindow(Window window) {
        // The colour below only shows while the window draws the system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(window.getContext().getResources().getColor(R.color.colorPrimaryDark));
    }
}
