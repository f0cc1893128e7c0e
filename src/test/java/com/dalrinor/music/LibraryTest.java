/*
 * Exercises playback and the local store, which the tests reach through DownloadManager. Also
 * covers the screens built on the store (favourites, downloads, my playlist, recent) and a song
 * row's popup menu. Each test seeds the store directly or through the menu, opens a screen with
 * Catalog.select and waits for its rows. It then checks the titles, the song AppSettings marks as
 * playing, toasts, or the intents the menu starts. open prepares the application, then creates the
 * store and the activity, and store writes made during a test show up on screens opened
 * afterwards.
 */
package com.dalrinor.music;

import static com.dalrinor.music.Catalog.idle;
import static com.dalrinor.music.Catalog.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.ItemType;
import app.model.MediaItem;
import app.model.Song;

import com.dalrinor.utils.AppSettings;
import com.dalrinor.utils.DownloadManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

/**
 * Playing, the local store and its screens (downloads, favourites, my playlist, recent) and a song
 * row's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends Catalog {
    private MainActivity activity;
    /**
     * A handle on the store the screens read, used here to seed it and to inspect what the UI
     * wrote.
     */
    private DownloadManager store;

    @Before
    public void open() {
        Catalog.prepare(RuntimeEnvironment.getApplication());
        store = new DownloadManager(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Only id and title vary; artist Sok Dara, album 3 and the relative url audio/song1.wav are
     * the same for every song, which the menu tests rely on.
     */
    private static Song song(int id, String title) throws Exception {
        return new Song(new JSONObject().put("id", id).put("title", title).put("views", 5).put("downloads", 7)
                .put("size", 2048).put("artistName", "Sok Dara").put("albumId", 3).put("albumName", "Album 3")
                .put("url", "audio/song1.wav"));
    }

    private static RecyclerView rows(View screen, int count) throws Exception {
        RecyclerView list = screen.findViewById(R.id.rv_song_by_cat);
        // Both the adapter count and the laid-out child count must equal count, so every row can
        // be read through getChildAt.
        idleUntil(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_songlist_name)).getText().toString();
    }

    /**
     * Opens a row's menu and returns its visible items.
     */
    private static ListView menu(RecyclerView list, int row) {
        // idle lets the popup show before the latest popup window is fetched from the application
        // shadow.
        list.getChildAt(row).findViewById(R.id.iv_songlist_option).performClick();
        idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Walks down first children until it meets the ListView; this relies on each level's first
        // child leading to it.
        while (!(content instanceof ListView)) {
            content = ((android.view.ViewGroup) content).getChildAt(0);
        }
        return (ListView) content;
    }

    private static ArrayList<String> titles(ListView menu) {
        ArrayList<String> titles = new ArrayList<>();
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Each adapter item's toString is its visible label, which pick matches against a
            // string resource.
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    /**
     * Pulls the list down twice in a row, then lets both reloads end.
     */
    private static void refreshTwice(View screen) throws Exception {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls it twice without
        // waiting, so two reloads overlap. drain lets both finish, and the callers check that each
        // song still appears once.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(screen.findViewById(R.id.swipe_container), "mListener");
        refresh.onRefresh();
        refresh.onRefresh();
        Catalog.drain();
    }

    private static String playing() {
        return AppSettings.currentPlaylist.get(AppSettings.playPosition).getTitle();
    }

    private void pick(ListView menu, int title) {
        // Clicks the item whose label equals the given string, passing its index as both position
        // and id.
        int position = titles(menu).indexOf(activity.getString(title));
        menu.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void aFavouriteAddedFromAllSongsIsFoundPlaysIsMarkedRecentAndShowsTheEqualizer() throws Exception {
        RecyclerView songs = Catalog.select(activity, R.id.nav_allsongs).findViewById(R.id.rv_song_by_cat);
        // Waits for more than one child because rows 0 and 1 both have their menus opened.
        idleUntil(() -> songs.getAdapter().getItemCount() == 10 && songs.getChildCount() > 1);
        // Adds Heart Song and then Song Song to favourites; the toast reflects the latest add.
        pick(menu(songs, 0), R.string.add_to_favorites);
        pick(menu(songs, 1), R.string.add_to_favorites);
        assertEquals(activity.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());

        View screen = Catalog.select(activity, R.id.nav_favourite);
        rows(screen, 2);
        // The search narrows favourites to Heart Song; clicking it only records a PlayerService
        // start intent, which the test runs by hand below.
        Catalog.search(activity, "heart");
        rows(screen, 1).getChildAt(0).findViewById(R.id.ll_songlist).performClick();

        Intent play = shadowOf(activity).getNextStartedService();
        // Registers a 600000 ms media entry for the full song URL so the shadow MediaPlayer can
        // prepare it before the service starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Catalog.url + "audio/song1.wav"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        // Once playing, online mode is on, the song is the store's most recent entry and
        // tv_now_playing shows it.
        idleUntil(PlayerService::isPlaying);
        assertTrue(AppSettings.onlineMode);
        assertEquals("Heart Song", AppSettings.playingSongs.get(AppSettings.playingIndex).getTitle());
        assertEquals("Heart Song", store.getRecent().get(0).getTitle());
        assertEquals("Heart Song", ((TextView) activity.findViewById(R.id.tv_now_playing)).getText());
        Catalog.search(activity, "");
        // Favourites list the newest first, so Song Song leads. The equalizer shows only on Heart
        // Song, the playing row at position 1.
        RecyclerView list = rows(screen, 2);
        assertEquals("Song Song", title(list, 0));
        idleUntil(() -> list.getChildAt(1).findViewById(R.id.equalizer_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.equalizer_view).getVisibility());
        // Moon Song written straight to the store appears after refresh. After two overlapping
        // refreshes the count is 3 rather than doubled: Moon Song first and Heart Song now third.
        store.addFavorite(song(9, "Moon Song"));
        refreshTwice(screen);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Heart Song", title(rows(screen, 3), 2));
        list.getChildAt(0).findViewById(R.id.ll_songlist).performClick();
        assertEquals("Moon Song", playing());
        // Releases and clears the static player so later tests start without one.
        PlayerService.player.release();
        PlayerService.player = null;
    }

    @Test
    public void downloadsListTheStoredSongsWhoseFilesAreThereAndPlayOffline() throws Exception {
        // Only 1.wav is created under DOWNLOAD_DIR/temp, so Moon Song's 2.wav is absent and the
        // screen lists Rain Song alone.
        File folder = new File(Environment.getExternalStorageDirectory(), AppSettings.DOWNLOAD_DIR + "/temp");
        folder.mkdirs();
        File kept = new File(folder, "1.wav");
        kept.createNewFile();
        Song there = song(1, "Rain Song");
        there.setFilePath(kept.getAbsolutePath());
        store.addDownload(there);
        Song gone = song(2, "Moon Song");
        gone.setFilePath(new File(folder, "2.wav").getAbsolutePath());
        store.addDownload(gone);

        View screen = Catalog.select(activity, R.id.nav_downloads);
        RecyclerView list = rows(screen, 1);
        assertEquals("Rain Song", title(list, 0));
        list.getChildAt(0).findViewById(R.id.ll_songlist).performClick();
        // Playing from downloads turns online mode off and uses the stored file path.
        assertFalse(AppSettings.onlineMode);
        assertEquals(kept.getAbsolutePath(), AppSettings.currentPlaylist.get(AppSettings.playPosition).getFilePath());

        Song fire = song(3, "Fire Song");
        fire.setFilePath(new File(folder, "3.wav").getAbsolutePath());
        new File(fire.getFilePath()).createNewFile();
        store.addDownload(fire);
        refreshTwice(screen);
        // The order of the two rows is not fixed here, so the Fire Song row is found by its title.
        int row = title(rows(screen, 2), 0).equals("Fire Song") ? 0 : 1;
        list.getChildAt(row).findViewById(R.id.ll_songlist).performClick();
        assertEquals("Fire Song", playing());
    }

    @Test
    public void theMenuAddsToMyPlaylistWhichRemovesItAgain() throws Exception {
        // The menu's add_to_playlist copies the favourite into the store's playlist; a second song
        // added directly gives two rows.
        store.addFavorite(song(4, "Road Song"));
        RecyclerView list = rows(Catalog.select(activity, R.id.nav_favourite), 1);
        pick(menu(list, 0), R.string.add_to_playlist);
        assertEquals("Road Song", store.getPlaylist().get(0).getTitle());
        store.addToPlaylist(song(1, "Rain Song"));

        View screen = Catalog.select(activity, R.id.nav_myplaylist);
        list = rows(screen, 2);
        // Removes row 0, the newest entry, Rain Song; after the search only Road Song remains, and
        // playing it proves which row went. Removing it too empties the playlist and shows
        // fl_empty.
        pick(menu(list, 0), R.string.remove);
        Catalog.search(activity, "song");
        list = rows(screen, 1);
        idle();
        list.getChildAt(0).findViewById(R.id.ll_songlist).performClick();
        assertEquals("Road Song", playing());
        pick(menu(list, 0), R.string.remove);
        assertTrue(store.getPlaylist().isEmpty());
        idleUntil(() -> screen.findViewById(R.id.fl_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void recentShowsTheLatestPlayFirstAndOnce() throws Exception {
        // Rain Song is recorded twice with Moon Song between; recent keeps one row per song with
        // the latest play first, so Rain leads Moon.
        store.addRecent(song(1, "Rain Song"));
        store.addRecent(song(2, "Moon Song"));
        store.addRecent(song(1, "Rain Song"));
        RecyclerView list = rows(Catalog.select(activity, R.id.nav_recent), 2);
        assertEquals("Rain Song", title(list, 0));
        assertEquals("Moon Song", title(list, 1));
    }

    @Test
    public void theMenuFollowsTheSettingsAndOpensArtistAlbumAndShare() throws Exception {
        store.addFavorite(song(1, "Rain Song"));
        // With downloads off, the row hides tv_download and the menu has no download item. With no
        // package installed under the name below, it also has no youtube item.
        AppSettings.downloadEnabled = false;
        RecyclerView list = rows(Catalog.select(activity, R.id.nav_favourite), 1);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_download).getVisibility());
        ArrayList<String> items = titles(menu(list, 0));
        assertFalse(items.contains(activity.getString(R.string.download)));
        assertFalse(items.contains(activity.getString(R.string.youtube)));

        // Installing a package with that name makes the youtube item appear; picking it starts an
        // activity carrying the song title as "query".
        shadowOf(activity.getPackageManager()).installPackage(new android.content.pm.PackageInfo() {{
            packageName = "com.google.android.youtube";
        }});
        AppSettings.downloadEnabled = true;
        ListView menu = menu(list, 0);
        assertTrue(titles(menu).contains(activity.getString(R.string.download)));
        pick(menu, R.string.youtube);
        assertEquals("Rain Song", shadowOf(activity).getNextStartedActivity().getStringExtra("query"));

        // show_artist opens a SINGER item keyed by the artist name, and show_album an ALBUM item
        // keyed by albumId 3 as a string. share wraps its intent under EXTRA_INTENT, with text
        // that holds Catalog.url plus the song's relative url.
        pick(menu(list, 0), R.string.show_artist);
        MediaItem artist = (MediaItem) shadowOf(activity).getNextStartedActivity().getSerializableExtra("item");
        assertEquals(ItemType.SINGER, artist.getType());
        assertEquals("Sok Dara", artist.getKey());
        pick(menu(list, 0), R.string.show_album);
        MediaItem album = (MediaItem) shadowOf(activity).getNextStartedActivity().getSerializableExtra("item");
        assertEquals(ItemType.ALBUM, album.getType());
        assertEquals("3", album.getKey());
        pick(menu(list, 0), R.string.share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(Catalog.url + "audio/song1.wav"));
    }

    @Test
    public void theMenuDownloadsTheSongFromTheCatalogue() throws Exception {
        store.addFavorite(song(3, "Morning Song"));
        RecyclerView list = rows(Catalog.select(activity, R.id.nav_favourite), 1);
        // The wait ends once the store lists a downloaded song; the saved file must match the
        // catalogue's copy of song1.wav byte for byte in length.
        pick(menu(list, 0), R.string.download);
        idleUntil(() -> !store.getSongs().isEmpty());
        File file = new File(store.getSongs().get(0).getFilePath());
        assertEquals(new File("stubs/catalog/public/audio/song1.wav").length(), file.length());
    }

    @Test
    public void theStoreKeepsMyPlaylistOnce() throws Exception {
        // addToPlaylist returns true for a new song and false for a repeat; removing id "1" leaves
        // only Moon Song.
        assertTrue(store.addToPlaylist(song(1, "Rain Song")));
        assertFalse(store.addToPlaylist(song(1, "Rain Song")));
        store.addToPlaylist(song(2, "Moon Song"));
        store.removeFromPlaylist("1", false);
        assertEquals(1, store.getPlaylist().size());
        assertEquals("Moon Song", store.getPlaylist().get(0).getTitle());
    }
}
