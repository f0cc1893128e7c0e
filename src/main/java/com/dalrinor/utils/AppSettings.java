package com.dalrinor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.model.Song;

import com.dalrinor.music.R;

import java.util.ArrayList;

/**
 * The app's shared state. currentPlaylist, playPosition, currentCategory and playlistChanged are
 * what a screen asks to play; playingSongs and playingIndex are what PlayerService plays.
 */
public class AppSettings {
    public static final String DOWNLOAD_DIR = "Music";
    public static final String KEY_DOWNLOAD = "download_enabled";
    public static final String KEY_SERVER = "server_url";

    public static boolean mainActivityRunning = false;
    public static boolean downloadEnabled = true;
    public static boolean onlineMode = true;
    public static String serverUrl = "";

    public static ArrayList<Song> currentPlaylist = new ArrayList<>();
    public static String currentCategory = "";
    /**
     * startPlaying sets it. PlayerService clears it when it copies currentPlaylist into
     * playingSongs.
     */
    public static boolean playlistChanged = false;
    public static int playPosition = 0;

    public static ArrayList<Song> playingSongs = new ArrayList<>();
    public static int playingIndex = 0;

    /**
     * Reads the settings when the app starts: downloads on or off, and the catalogue's address
     * (the string resource unless a setting names another).
     */
    public static void load(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Downloads are on when the setting was never stored.
        downloadEnabled = preferences.getBoolean(KEY_DOWNLOAD, true);
        // A stored address wins over the resource. The test host stores its own this way.
        serverUrl = preferences.getString(KEY_SERVER, context.getString(R.string.server_url));
    }

    /**
     * A catalogue path made absolute against the catalogue's address; absolute or empty ones stay.
     */
    public static String absoluteUrl(String path) {
        if (path == null || path.isEmpty() || path.contains("://")) {
            return path;
        }
        return serverUrl + path;
    }
}
