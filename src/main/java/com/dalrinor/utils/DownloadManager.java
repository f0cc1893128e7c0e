package com.dalrinor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.Album;
import app.model.Song;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's local store: downloaded songs with their files, favourites, my playlist and recent
 * plays, one list each, newest first. A song is kept as the catalogue's JSON of it.
 */
public class DownloadManager extends SQLiteOpenHelper {
    /**
     * Values of the list column. All four lists share the one songs table.
     */
    private static final String DOWNLOADS = "download";
    private static final String FAVORITES = "favorite";
    private static final String PLAYLIST = "playlist";
    private static final String RECENT = "recent";

    public DownloadManager(Context context) {
        super(context, "music.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE (list, song_id) keeps a song at most once per list. The same song may be in
        // several lists.
        db.execSQL("CREATE TABLE songs (_id INTEGER PRIMARY KEY AUTOINCREMENT, list TEXT NOT NULL,"
                + " song_id TEXT NOT NULL, json TEXT NOT NULL, file_path TEXT, UNIQUE (list, song_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Keeps the song in a list; REPLACE moves a song already there to the top, IGNORE leaves it.
     */
    private long save(String list, Song song, int conflict) {
        // REPLACE deletes the old row and inserts one with a higher AUTOINCREMENT _id. That is why
        // the song moves first under "_id DESC". IGNORE returns -1 and keeps the old row.
        ContentValues values = new ContentValues();
        values.put("list", list);
        values.put("song_id", song.getId());
        values.put("json", song.toJson().toString());
        // The path is kept beside the JSON, and getList puts it back on the parsed song.
        values.put("file_path", song.getFilePath());
        // Each call opens and closes the database.
        try (SQLiteDatabase db = getWritableDatabase()) {
            return db.insertWithOnConflict("songs", null, values, conflict);
        }
    }

    private ArrayList<Song> getList(String list) {
        ArrayList<Song> songs = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase(); Cursor cursor = db.query("songs", new String[]{"json", "file_path"},
                "list = ?", new String[]{list}, null, null, "_id DESC")) {
            while (cursor.moveToNext()) {
                Song song = new Song(new JSONObject(cursor.getString(0)));
                song.setFilePath(cursor.getString(1));
                songs.add(song);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return songs;
    }

    /**
     * The downloaded songs, each with the path of its file.
     */
    public ArrayList<Song> getSongs() {
        return getList(DOWNLOADS);
    }

    public void addDownload(Song song) {
        save(DOWNLOADS, song, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<Song> getFavorites() {
        return getList(FAVORITES);
    }

    public void addFavorite(Song song) {
        save(FAVORITES, song, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<Song> getPlaylist() {
        return getList(PLAYLIST);
    }

    /**
     * False when the song is in the playlist already.
     */
    public boolean addToPlaylist(Song song) {
        // insertWithOnConflict also returns -1 on an error, which gives false as well.
        return save(PLAYLIST, song, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /**
     * With notify, the song lists are told (a sticky Album event) so that they redraw.
     */
    public void removeFromPlaylist(String songId, boolean notify) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // A song not in the playlist leaves the table unchanged.
            db.delete("songs", "list = ? AND song_id = ?", new String[]{PLAYLIST, songId});
        }
        if (notify) {
            // The same event PlayerService posts. Being sticky, it also reaches a list that
            // subscribes later.
            BusProvider.getBus().postSticky(new Album(new JSONObject()));
        }
    }

    public ArrayList<Song> getRecent() {
        return getList(RECENT);
    }

    public void addRecent(Song song) {
        save(RECENT, song, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
