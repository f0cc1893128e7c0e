/*
 * Hosts the main screen: a navigation drawer whose choices swap browsing fragments into one
 * container, a sliding player panel, and a full-screen ad requested at startup. onCreate inflates
 * the content, sets a shared running flag, shows the dashboard and requests the ad. Drawer picks
 * then go through showFragment, which pops back stack entries and either replaces the container
 * with the dashboard or hides the visible fragment and stacks the new one. onBackPressed closes
 * open layers in a fixed order before popping fragments or offering to exit, and onDestroy clears
 * the flag and may stop the player service.
 */
package com.dalrinor.music;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.browse.AlbumsFragment;
import app.browse.ArtistsFragment;
import app.browse.PlaylistsFragment;
import app.browse.DashboardFragment;
import app.browse.DownloadsFragment;
import app.browse.FavoritesFragment;
import app.browse.PlaylistFragment;
import app.browse.ProductionFragment;
import app.browse.RecentFragment;
import app.browse.AllSongsFragment;

import com.dalrinor.utils.AppSettings;
import com.dalrinor.utils.NetworkUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.EventListener;

/**
 * Registered as the drawer's item listener in onCreate, so each menu tap arrives at
 * onNavigationItemSelected.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, EventListener {
    private final String logTag = MainActivity.class.getSimpleName();
    /**
     * Assigned in onCreate before showDashboard runs, because showDashboard passes it on; every
     * showFragment call and the back stack check in onBackPressed use this same manager.
     */
    private FragmentManager fragmentManager;
    /**
     * Held in a field so the listener's onAdLoaded can call show on the same instance that
     * loadInterstitialAd created.
     */
    private InterstitialAd interstitialAd;

    /**
     * Confirms leaving the app; onBackPressed calls it only when there is no drawer, dialog,
     * expanded panel or back stack entry left to close.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder;
        // On API 21 and above the dialog uses the ThemeDialog style; older versions get the
        // default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(MainActivity.this, R.style.ThemeDialog);
        } else {
            builder = new AlertDialog.Builder(MainActivity.this);
        }
        builder.setTitle(getString(R.string.exit));
        builder.setMessage(getString(R.string.sure_exit));
        builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // The empty listener gives cancel no action beyond the dialog closing on the button click.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private void showDashboard() {
        showFragment(new DashboardFragment(), getResources().getString(R.string.dashboard), fragmentManager);
        navigationView.setCheckedItem(R.id.nav_home);
    }

    /**
     * Requests a full-screen ad and shows it as soon as it loads, so it appears right after
     * startup; a failed load is only logged and the screen stays usable.
     */
    private void loadInterstitialAd() {
        // Instantiate an InterstitialAd object.
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.facebook_interstitial));

        // Set listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                Log.e(logTag, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e(logTag, "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e(logTag, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(logTag, "Interstitial ad is loaded and ready to be displayed!");
                // Show the ad
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(logTag, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(logTag, "Interstitial ad impression logged!");
            }

        };
        interstitialAd.setAdListener(interstitialAdListener);
        interstitialAd.loadAd();
    }

    private void openAppStore(String package_name) {
        Uri uri = Uri.parse("market://details?id=" + package_name);
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the activity history, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it as a separate task.
        myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            // Runs when no installed app can handle market: links, so the web store page opens
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + package_name)));
        }
    }

    public void showFragment(Fragment fragment, String name, FragmentManager fragmentManager) {
        // First pop all fragment back stack
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            // Pops synchronously, so the count read by the loop test and by the hide index below
            // already reflects each pop.
            fragmentManager.popBackStackImmediate();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The dashboard is the root: it replaces the container and is not stacked, while any other
        // screen hides the visible fragment and is stacked so Back returns to it. Example: from
        // the dashboard with zero entries, opening Albums hides fragments index 0, adds Albums
        // tagged with its title, and the count becomes 1.
        if (!name.equals(getString(R.string.dashboard))) {
            fragmentTransaction.hide(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()));
            fragmentTransaction.add(R.id.fragment, fragment, name);
            fragmentTransaction.addToBackStack(name);
        } else {
            fragmentTransaction.replace(R.id.fragment, fragment, name);
        }
        fragmentTransaction.commit();
        // The title is the same string used as the fragment tag, which onBackPressed reads back as
        // a title.
        getSupportActionBar().setTitle(name);

        // Collapses an expanded player panel so the new screen is visible under it.
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Fragment items go through showFragment; settings, suggestions and rating open other
        // screens instead.
        switch (item.getItemId()) {
            case R.id.nav_home:
                showFragment(new DashboardFragment(), getString(R.string.dashboard), fragmentManager);
                break;
            case R.id.nav_albums:
                showFragment(new AlbumsFragment(), getString(R.string.albums), fragmentManager);
                break;
            case R.id.nav_artist:
                showFragment(new ArtistsFragment(), getString(R.string.artist), fragmentManager);
                break;
            case R.id.nav_allsongs:
                showFragment(AllSongsFragment.newInstance(""), getString(R.string.all_songs), fragmentManager);
                break;
            case R.id.nav_category:
                showFragment(new PlaylistsFragment(), getString(R.string.categories), fragmentManager);
                break;
            case R.id.nav_downloads:
                // Without a network the Downloads item opens nothing, but the drawer below still
                // closes.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    showFragment(new DownloadsFragment(), getString(R.string.downloads), fragmentManager);
                }
                break;
            case R.id.nav_myplaylist:
                showFragment(new PlaylistFragment(), getString(R.string.myplaylist), fragmentManager);
                break;
            case R.id.nav_recent:
                showFragment(new RecentFragment(), getString(R.string.recent), fragmentManager);
                break;
            case R.id.nav_production:
                showFragment(new ProductionFragment(), getString(R.string.production), fragmentManager);
                break;
            case R.id.nav_favourite:
                showFragment(new FavoritesFragment(), getString(R.string.favourite), fragmentManager);
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.nav_rate:
                openAppStore(getResources().getString(R.string.app_package));
                break;
            case R.id.nav_suggest:
                startActivity(new Intent(this, SuggestionActivity.class));
                break;
        }
        // Close drawer layout
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the item as handled so it shows as selected.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Each press undoes one layer, in this order: drawer, dialog, expanded player panel,
        // stacked fragment, then the exit prompt.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else if (slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (fragmentManager.getBackStackEntryCount() != 0) {
            // Reads the fragment one below the back stack count, the same position showFragment hid,
            // and restores its tag as the title before the pop.
            String name = fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount() - 1).getTag();
            // The highlighted drawer item is reset to home whichever screen Back returns to.
            navigationView.setCheckedItem(R.id.nav_home);
            getSupportActionBar().setTitle(name);
            // The default handling then pops the top back stack entry, showing the fragment that
            // showFragment hid.
            super.onBackPressed();
        } else {
            showExitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // content_main is inflated into the content_frame container, so this runs after
        // super.onCreate has set up the views it looks up.
        FrameLayout parent = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.content_main, parent);
        navigationView.getMenu().findItem(R.id.nav_suggest);
        // Set here and cleared in onDestroy, the shared flag tells other code whether this
        // activity is alive.
        AppSettings.mainActivityRunning = true;

        StatusBarHelper.styleWindow(getWindow());
        // Get FragmentManager instance
        fragmentManager = getSupportFragmentManager();

        // To implement navigation item selection
        navigationView.setNavigationItemSelectedListener(this);

        // To show main fragment
        showDashboard();

        // A new ad request is made each time the activity is created, including recreation.
        loadInterstitialAd();

    }

    @Override
    protected void onDestroy() {
        AppSettings.mainActivityRunning = false;
        // When the activity goes away and the player exists and is not playing, the service is
        // sent a stop action.
        if (PlayerService.player != null && !PlayerService.player.isPlaying()) {
            Intent stopIntent = new Intent(getApplicationContext(), PlayerService.class);
            stopIntent.setAction("action.ACTION_STOP");
            // The stop request goes through startService with an action string, so the service
            // receives it as a command rather than being stopped from here.
            startService(stopIntent);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // No extra work on resume; setup happens in onCreate.
        super.onResume();
    }

}
