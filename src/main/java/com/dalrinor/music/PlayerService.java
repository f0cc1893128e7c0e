/*
 * Plays the songs chosen through AppSettings on one static MediaPlayer, which isPlaying also
 * reads. A play request copies the requested list into playingSongs only when playlistChanged is
 * set, then prepares the song at playPosition asynchronously, and the prepared listener starts it.
 * Stop and onDestroy release the player and set it to null, so the next play builds a fresh one.
 * Each change posts a sticky event; EventBus keeps it for subscribers that register later, so list
 * screens redraw.
 */
package com.dalrinor.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import app.model.Album;
import app.model.Song;

import com.dalrinor.utils.AppSettings;
import com.dalrinor.utils.BusProvider;
import com.dalrinor.utils.DownloadManager;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Plays the songs that a screen hands over in AppSettings: "action.ACTION_PLAY" plays the one at
 * playPosition (its address in online mode, its file otherwise) and records it as recent;
 * "action.ACTION_STOP" stops. After each change the list screens are told by a sticky Album event.
 */
public class PlayerService extends Service {
    public static final String ACTION_PLAY = "action.ACTION_PLAY";
    public static final String ACTION_STOP = "action.ACTION_STOP";

    /**
     * Static so callers can ask isPlaying without binding; null before the first play and again
     * after release.
     */
    public static MediaPlayer player;

    public static boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches neither branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The copy is taken only when a screen has set a new list, so later edits to
            // currentPlaylist leave what is playing alone until the next such request.
            if (AppSettings.playlistChanged) {
                AppSettings.playingSongs = new java.util.ArrayList<>(AppSettings.currentPlaylist);
                AppSettings.playlistChanged = false;
            }
            AppSettings.playingIndex = AppSettings.playPosition;
            play(AppSettings.playingSongs.get(AppSettings.playingIndex));
        } else if (ACTION_STOP.equals(action)) {
            release();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void play(Song song) {
        if (player == null) {
            player = new MediaPlayer();
            // Set once, when the player is made; reset keeps it, so every later prepareAsync ends
            // here.
            player.setOnPreparedListener(prepared -> {
                prepared.start();
                notifyChange();
            });
        }
        // reset returns a used player to its idle state, which setDataSource needs.
        player.reset();
        try {
            player.setDataSource(AppSettings.onlineMode ? song.getUrl() : song.getFilePath());
            player.prepareAsync();
            new DownloadManager(this).addRecent(song);
        } catch (IOException | RuntimeException e) {
            Log.e("PlayerService", "cannot play " + song.getTitle(), e);
        }
        // Posted even when preparing failed, and once more when the prepared song starts.
        notifyChange();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        notifyChange();
    }

    private void notifyChange() {
        BusProvider.getBus().postSticky(new Album(new JSONObject()));
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
