package com.dalrinor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.loader.PageLoader;
import app.model.Song;

import com.dalrinor.music.PlayerService;
import com.dalrinor.music.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Song actions and formatting shared by the screens; a tap or a play request goes to the screen's
 * PlaySong callback.
 */
public class AppUtils {
    public interface PlaySong {
        void onSongPlay(int position, String category);
    }

    private final Context context;
    private final PlaySong playSong;

    /**
     * Without a PlaySong, playSong and onItemClick must not be called. They call the callback
     * without a null check.
     */
    public AppUtils(Context context) {
        this(context, null);
    }

    public AppUtils(Context context, PlaySong playSong) {
        this.context = context;
        this.playSong = playSong;
    }

    public void playSong(int position, String category) {
        playSong.onSongPlay(position, category);
    }

    public void onItemClick(int position, String id) {
        // The id goes where onSongPlay takes the category.
        playSong.onSongPlay(position, id);
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(context);
    }

    /**
     * The side in pixels of a square cell when the screen's width holds the given number of
     * columns with the given spacing in dp around them.
     */
    public int calculateGridSize(int columns, int spacingDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float spacing = spacingDp * metrics.density;
        // The columns + 1 gaps are both edges plus those between cells. Example: width 720 px,
        // density 2, 3 columns, 4 dp: spacing 8 px, (720 - 4 × 8) / 3 = 229.33, cut to 229.
        return (int) ((metrics.widthPixels - (columns + 1) * spacing) / columns);
    }

    public String formatCount(Double count) {
        // Example: 1500 gives "1.5K", 2345678 gives "2.3M", 999 gives "999". count must not be
        // null. Locale.US keeps "." as the decimal mark.
        if (count >= 1000000) {
            return String.format(Locale.US, "%.1fM", count / 1000000);
        } else if (count >= 1000) {
            return String.format(Locale.US, "%.1fK", count / 1000);
        }
        return String.valueOf(count.longValue());
    }

    public String formatSize(Double bytes) {
        // Example: 1572864 bytes gives "1.5 MB". 512000 gives "500 KB", rounded to whole
        // kilobytes.
        if (bytes >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024 * 1024));
        }
        return String.format(Locale.US, "%.0f KB", bytes / 1024);
    }

    public boolean isYoutubeInstalled() {
        try {
            // Presence is checked by package name. Flags 0 ask for no extra details.
            context.getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Adds the song to my playlist; with notify, says whether it was added or was there already.
     */
    public void addToPlaylist(Song song, boolean notify) {
        // False when the song was in the playlist already.
        boolean added = new DownloadManager(context).addToPlaylist(song);
        if (notify) {
            Toast.makeText(context, added ? R.string.added_to_playlist : R.string.already_in_playlist,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With newTask the chooser starts in a task of its own, for a context that is not an activity.
     */
    public void shareSong(Song song, boolean newTask) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, song.getTitle());
        // The text is "title - artist", then the address on its own line.
        send.putExtra(Intent.EXTRA_TEXT, song.getTitle() + " - " + song.getArtistName() + "\n" + song.getUrl());
        Intent chooser = Intent.createChooser(send, context.getString(R.string.share));
        if (newTask) {
            // Starting an activity from a context that is not an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Hands a screen's songs to the player and starts the one at position, from its address.
     */
    public static void startPlaying(Context context, List<Song> songs, String category, int position) {
        // Every field is set before startService, because onStartCommand reads them. onlineMode
        // makes the player use song addresses rather than files.
        AppSettings.onlineMode = true;
        AppSettings.currentPlaylist.clear();
        // The songs are copied, so later changes to the screen's list do not reach
        // currentPlaylist.
        AppSettings.currentPlaylist.addAll(songs);
        AppSettings.currentCategory = category;
        // Tells PlayerService to take the new list rather than index the one it plays.
        AppSettings.playlistChanged = true;
        AppSettings.playPosition = position;
        Intent playService = new Intent(context, PlayerService.class);
        playService.setAction(PlayerService.ACTION_PLAY);
        context.startService(playService);
    }

    /**
     * Fills a screen's empty container with an error layout and its message; the retry button
     * shows only with a retry action.
     */
    public static void showEmptyState(FrameLayout container, int layout, String message, View.OnClickListener retry) {
        // Earlier content is removed, so repeated calls show a single layout.
        container.removeAllViews();
        // Inflated with the container's layout params but not attached. addView below attaches it.
        View view = LayoutInflater.from(container.getContext()).inflate(layout, container, false);
        ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(message);
        View retryButton = view.findViewById(R.id.btn_empty_try);
        retryButton.setVisibility(retry == null ? View.GONE : View.VISIBLE);
        retryButton.setOnClickListener(retry);
        container.addView(view);
        container.setVisibility(View.VISIBLE);
    }

    private static File downloadFolder() {
        // The folder is Music/temp under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), AppSettings.DOWNLOAD_DIR + File.separator + "temp");
    }

    /**
     * Fetches the song's file into the download folder, then records it in the store.
     */
    public void downloadSong(final Song song) {
        final DownloadManager store = new DownloadManager(context);
        Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String url = song.getUrl();
                // The name is the song id plus everything from the address's last dot. Example: id
                // "42" and ".../b.mp3" give "42.mp3". An address without a dot makes substring
                // throw.
                File file = new File(downloadFolder(), song.getId() + url.substring(url.lastIndexOf('.')));
                HttpURLConnection connection = null;
                try {
                    // The result is not checked. A folder that cannot be made shows up as an
                    // IOException when the file is opened.
                    file.getParentFile().mkdirs();
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Any status but 200 counts as a failure, and no file is written.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    try (OutputStream out = new FileOutputStream(file)) {
                        PageLoader.copy(connection.getInputStream(), out);
                    }
                    // The song is recorded only after the copy has finished, with its file path.
                    // REPLACE makes a repeat download the newest.
                    song.setFilePath(file.getAbsolutePath());
                    store.addDownload(song);
                    return true;
                } catch (IOException e) {
                    // On failure the store is not touched.
                    return false;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                Toast.makeText(context, done ? R.string.download_done : R.string.download_failed,
                        Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}
