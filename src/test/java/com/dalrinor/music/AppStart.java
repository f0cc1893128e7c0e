/*
 * Runs MainActivity under Robolectric against a catalogue that Catalog serves on this machine. It
 * waits until the shown page's song list has rows, then prints the action bar title, each tab with
 * the selected one marked, and each visible row's name, and saves a PNG of the whole window.
 * Catalog.stop runs in finally, so the server process ends even when a step fails.
 */
package com.dalrinor.music;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (not a test): MainActivity run in its host, Robolectric, against the catalogue
 * stand-in. Prints what the screen shows and writes target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void run() throws Exception {
        Catalog.start();
        try {
            // Must come before the activity is built: it stores the server address and loads
            // AppSettings, so the activity's requests go to that server.
            Catalog.prepare(RuntimeEnvironment.getApplication());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Rows appear only after background loads end and their results reach the main looper,
            // which idleUntil keeps running until the condition holds or 10 s pass.
            Catalog.idleUntil(() -> rows(activity) != null && rows(activity).getChildCount() > 0);
            // A short real wait and one more idle let work that ends late reach the screen before
            // it is read.
            Thread.sleep(500);
            Catalog.idle();
            System.out.println("TITLE " + activity.getSupportActionBar().getTitle());
            TabLayout tabs = activity.findViewById(R.id.tab_layout);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println("TAB " + tabs.getTabAt(i).getText() + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
            }
            RecyclerView list = rows(activity);
            // list is null when no page lines up with the pager's scroll; then no rows are
            // printed.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                System.out.println("ROW " + ((TextView) list.getChildAt(i).findViewById(R.id.tv_songlist_name)).getText());
            }
            shoot(activity.getWindow().getDecorView(), new File("target/screenshots/main.png"));
        } finally {
            Catalog.stop();
        }
    }

    /**
     * The song list of the page that shows.
     */
    private static RecyclerView rows(MainActivity activity) {
        ViewGroup pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The shown page is the child whose left edge equals the pager's horizontal scroll.
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(R.id.rv_song_by_cat);
            }
        }
        return null;
    }

    private static void shoot(View root, File out) throws Exception {
        // The window must already be laid out, since a zero width or height cannot make a bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so it ignores the quality of 100; the assert fails the run if
            // encoding fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("SCREENSHOT " + out.getPath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
