/*
 * Checks MainActivity's own behaviour: the five dashboard tabs, drawer navigation to each screen
 * with Back to the dashboard, and the entries that start other activities. It also covers the
 * order Back follows through drawer, sliding panel and exit dialog, and the player stop on
 * leaving. start prepares the application, sets the activity up through an ActivityController kept
 * for lifecycle calls, then idles the main looper. reset clears the static PlayerService.player,
 * so no test inherits another's player.
 */
package com.dalrinor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The shell: start, drawer, Back, exit, rate and leaving, through MainActivity (no catalogue: the
 * screens' loads fail quietly).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    /**
     * Kept so leavingStopsAnIdlePlayer can drive pause, stop and destroy on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        Catalog.prepare(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs posted main-thread work so the dashboard is in place before any test reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @After
    public void reset() {
        PlayerService.player = null;
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private void select(int id) {
        Catalog.select(activity, id);
    }

    @Test
    public void opensOnTheDashboardWithFiveTabs() {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        int[] labels = {R.string.tab_new, R.string.tab_popular, R.string.tab_most_view, R.string.tab_request, R.string.tab_download};
        // Each tab must carry the label at the same index in labels, and an icon; the action bar
        // title follows the selected tab once the looper is idled.
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(activity.getString(labels[i]), tabs.getTabAt(i).getText().toString());
            assertTrue(tabs.getTabAt(i).getIcon() != null);
        }
        assertEquals(activity.getString(R.string.tab_new), title());
        tabs.getTabAt(2).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tab_most_view), title());
    }

    @Test
    public void drawerOpensEachScreenAndBackReturnsToTheDashboard() {
        // Each pair is a drawer item and the title it sets; that title is also the tag of the
        // fragment looked up.
        int[][] screens = {{R.id.nav_albums, R.string.albums}, {R.id.nav_artist, R.string.artist},
                {R.id.nav_allsongs, R.string.all_songs}, {R.id.nav_category, R.string.categories},
                {R.id.nav_downloads, R.string.downloads}, {R.id.nav_myplaylist, R.string.myplaylist},
                {R.id.nav_recent, R.string.recent}, {R.id.nav_production, R.string.production},
                {R.id.nav_favourite, R.string.favourite}};
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        for (int[] screen : screens) {
            select(screen[0]);
            String name = activity.getString(screen[1]);
            assertEquals(name, title());
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag(name).isVisible());
            // Back from any of these screens returns to the dashboard, checks nav_home in the
            // drawer and shows the dashboard fragment again.
            activity.onBackPressed();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.dashboard), title());
            assertEquals(R.id.nav_home, navigation.getCheckedItem().getItemId());
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.dashboard)).isVisible());
        }
    }

    @Test
    public void downloadsOpenOnlyWithANetwork() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Without a network the downloads entry does not switch screens, so the title stays on the
        // first tab.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        select(R.id.nav_downloads);
        assertEquals(activity.getString(R.string.tab_new), title());
    }

    @Test
    public void settingsSuggestAndRateStartTheirActivities() {
        select(R.id.nav_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(R.id.nav_suggest);
        assertEquals(SuggestionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first rate intent targets the market URI. With checkActivities(true), starting an
        // intent nothing resolves throws, so the web address given a ResolveInfo is the one that
        // starts.
        select(R.id.nav_rate);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.dalrinor.music"), market.getData());
        // Without a store app the web address of the same listing opens.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dalrinor.music"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        select(R.id.nav_rate);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Drawer and panel settle while drawing: runs their scrolling for 2 s of frames.
     */
    private static void settle(android.view.View view) {
        // 120 × 16 ms = 1920 ms; computeScroll after each step moves the settling view on.
        for (int i = 0; i < 120; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }
    }

    @Test
    public void backClosesTheDrawerThenCollapsesThePanelThenAsksToExit() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is open at once; the first Back must close it.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // With the panel expanded, Back collapses it instead of showing the exit dialog.
        activity.slidingLayout.setPanelState(PanelState.EXPANDED);
        settle(activity.slidingLayout);
        assertEquals(PanelState.EXPANDED, activity.slidingLayout.getPanelState());
        activity.onBackPressed();
        settle(activity.slidingLayout);
        assertEquals(PanelState.COLLAPSED, activity.slidingLayout.getPanelState());

        // With nothing left to close, Back shows the exit dialog. Its negative button keeps the
        // activity, and the positive button on a second dialog finishes it.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingStopsAnIdlePlayer() {
        // A fresh MediaPlayer that has not started; tearing the activity down must start the
        // service with action.ACTION_STOP.
        PlayerService.player = new MediaPlayer();
        controller.pause().stop().destroy();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("action.ACTION_STOP", stop.getAction());
    }
}
