/*
 * Base activity that loads AppSettings, inflates the shared layout and hooks the drawer toggle to
 * the action bar's home button. Subclasses reach the navigation view, sliding panel and dialog
 * through its non-private fields. While started it listens on the event bus, and each Album event
 * resets the now-playing text from the playing list and index in AppSettings.
 */
package com.dalrinor.music;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import app.model.Album;

import com.dalrinor.utils.AppSettings;
import com.dalrinor.utils.BusProvider;
import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The shell: a drawer with the navigation menu, opened from the action bar, around a sliding
 * player panel whose main child, content_frame, holds the screen and whose panel is a now-playing
 * bar. Reads the settings when the app starts.
 */
public class BaseActivity extends AppCompatActivity {
    protected NavigationView navigationView;
    public SlidingUpPanelLayout slidingLayout;
    protected Dialog dialog;
    protected Context context;
    private ActionBarDrawerToggle drawerToggle;
    private TextView nowPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        AppSettings.load(this);
        setContentView(R.layout.activity_base);
        navigationView = findViewById(R.id.navigationView);
        slidingLayout = findViewById(R.id.slidingLayout);
        nowPlaying = findViewById(R.id.tv_now_playing);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.open_drawer, R.string.close_drawer);
        drawer.addDrawerListener(drawerToggle);
        // Needs a theme with an action bar, since getSupportActionBar returns null otherwise.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Brings the toggle icon in line with the drawer's current state once the listener is
        // added.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button press to open or close the drawer; other items go to
        // the superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, and the subscriber is not sticky, so a
        // change while stopped shows only after the next event.
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    /**
     * PlayerService's change event: the bar names the song being played.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerChange(Album album) {
        // The index is checked against the list size, so a stale index shows the placeholder text
        // instead of throwing: index 3 with 3 songs falls to nothing_playing.
        if (PlayerService.player != null && AppSettings.playingIndex < AppSettings.playingSongs.size()) {
            nowPlaying.setText(AppSettings.playingSongs.get(AppSettings.playingIndex).getTitle());
        } else {
            nowPlaying.setText(R.string.nothing_playing);
        }
    }
}
