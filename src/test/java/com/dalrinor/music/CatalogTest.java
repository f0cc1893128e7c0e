/*
 * Drives the catalogue screens of MainActivity and the page loaders under Robolectric. Each UI
 * test opens a screen with Catalog.select, waits with idleUntil until its RecyclerView holds the
 * expected number of rows, then searches, scrolls for the next page or taps a row. It then checks
 * the started activity or service, or the empty-state message. The class extends Catalog and uses
 * its static helpers, and open runs Catalog.prepare on the application before building
 * MainActivity. Loss of network is simulated by clearing the shadow ConnectivityManager's active
 * network, and a server failure by pointing AppSettings.serverUrl at a closed local port.
 */
package com.dalrinor.music;

import static com.dalrinor.music.Catalog.idle;
import static com.dalrinor.music.Catalog.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.callback.PageCallback;
import app.core.loader.PageLoader;
import app.core.loader.SongLoader;
import app.model.ItemType;
import app.model.MediaItem;
import app.model.Song;

import com.dalrinor.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The catalogue screens and their loaders, against the catalogue stand-in: 14 songs, 12 albums (8 of
 * River Records, 4 of Lotus Studio), 5 artists, 4 categories, 2 productions.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends Catalog {
    /**
     * Built fresh by open before each test; search, emptyMessage and openedItem all act on it.
     */
    private MainActivity activity;

    @Before
    public void open() {
        // Runs before buildActivity, so the activity is created only after the preparation.
        Catalog.prepare(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Waits until the adapter reports exactly rows items and at least one child view is laid out,
     * so callers can read getChildAt(0) or tap a row right away.
     */
    private static RecyclerView loaded(View screen, int id, int rows) throws Exception {
        RecyclerView list = screen.findViewById(id);
        // The null check comes first because the list may not have an adapter yet. A matching
        // count with no laid-out children would leave nothing to click.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    private void search(String query) {
        Catalog.search(activity, query);
    }

    /**
     * Reads the message TextView nested inside the fl_empty container, the same container the
     * tests wait on to become VISIBLE.
     */
    private String emptyMessage(View screen) {
        return ((TextView) screen.findViewById(R.id.fl_empty).findViewById(R.id.tv_empty_msg)).getText().toString();
    }

    private MediaItem openedItem() {
        // Each call consumes one started intent from the shadow, so two taps need two calls in the
        // same order.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongDetailActivity.class.getName(), opened.getComponent().getClassName());
        return (MediaItem) opened.getSerializableExtra("item");
    }

    @Test
    public void allSongsPageOnScrollSearchAndPlay() throws Exception {
        // The first page shows 10 of the 14 songs, with Heart Song first; a scroll far past the
        // end brings in the remaining 4.
        View screen = Catalog.select(activity, R.id.nav_allsongs);
        RecyclerView list = loaded(screen, R.id.rv_song_by_cat, 10);
        assertEquals("Heart Song", ((TextView) list.getChildAt(0).findViewById(R.id.tv_songlist_name)).getText());
        // 100000 px is more than any page's height, so this always reaches the bottom of the list.
        list.scrollBy(0, 100000);
        loaded(screen, R.id.rv_song_by_cat, 14);

        // A search replaces the list contents; "rain" matches one song.
        search("rain");
        list = loaded(screen, R.id.rv_song_by_cat, 1);
        // Clicking ll_songlist starts PlayerService with ACTION_PLAY and points
        // AppSettings.currentPlaylist and playPosition at the tapped song.
        list.getChildAt(0).findViewById(R.id.ll_songlist).performClick();
        Intent play = shadowOf(activity).getNextStartedService();
        assertEquals(PlayerService.ACTION_PLAY, play.getAction());
        assertEquals("Rain Song", AppSettings.currentPlaylist.get(AppSettings.playPosition).getTitle());
    }

    @Test
    public void albumsShowStatesPageSearchAndOpen() throws Exception {
        // Keeps the current network so it can be restored after each offline step.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the first load shows err_internet_not_conn; restoring the network
        // and pressing btn_empty_try reloads the first 10 albums.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        View screen = Catalog.select(activity, R.id.nav_albums);
        idleUntil(() -> screen.findViewById(R.id.fl_empty).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.err_internet_not_conn), emptyMessage(screen));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        screen.findViewById(R.id.btn_empty_try).performClick();

        RecyclerView list = loaded(screen, R.id.rv_albums, 10);
        // Scrolls to the end while offline. The network is then restored, and the list is scrolled
        // up 100 px and down again, after which it must hold all 12 albums.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.scrollBy(0, 100000);
        idle();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        loaded(screen, R.id.rv_albums, 12);
        // "Album 1" matches four albums. Tapping the first opens SongDetailActivity with an ALBUM
        // item of that name.
        search("Album 1");
        list = loaded(screen, R.id.rv_albums, 4);
        Catalog.tap(list, 0);
        MediaItem item = openedItem();
        assertEquals(ItemType.ALBUM, item.getType());
        assertEquals("Album 1", item.getName());
        // A query with no match shows err_no_albums_found; an empty query brings back the paged
        // list of 10, then 12.
        search("nothing like it");
        idleUntil(() -> screen.findViewById(R.id.fl_empty).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.err_no_albums_found), emptyMessage(screen));
        search("");
        loaded(screen, R.id.rv_albums, 10).scrollBy(0, 100000);
        loaded(screen, R.id.rv_albums, 12);

        // Nothing is expected to listen on port 1 of the loopback address, so the request fails
        // and the screen shows err_server.
        AppSettings.serverUrl = "http://127.0.0.1:1/";
        search("Album");
        idleUntil(() -> screen.findViewById(R.id.fl_empty).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.err_server), emptyMessage(screen));
    }

    @Test
    public void artistsShowInThreeColumnsAndOpenTheirSongs() throws Exception {
        // Artists are laid out by a GridLayoutManager with span 3; tapping the second one opens it
        // as a SINGER item.
        RecyclerView list = loaded(Catalog.select(activity, R.id.nav_artist), R.id.recyclerView, 5);
        assertEquals(3, ((androidx.recyclerview.widget.GridLayoutManager) list.getLayoutManager()).getSpanCount());
        Catalog.tap(list, 1);
        MediaItem item = openedItem();
        assertEquals(ItemType.SINGER, item.getType());
        assertEquals("Meas Channa", item.getName());
        // The answer to a search comes after the screen is left.
        CountDownLatch held = new CountDownLatch(1);
        // Occupies AsyncTask.SERIAL_EXECUTOR with a task that waits on the latch, so any task
        // queued behind it on that executor waits too.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                // Rethrown unchecked because Runnable.run cannot throw InterruptedException.
                throw new IllegalStateException(e);
            }
        });
        search("nobody");
        Catalog.select(activity, R.id.nav_home);
        // Runs a second of main-looper time while the executor is still held. Then it opens the
        // latch and drains, so the search ends with the home screen showing; the test passes if
        // nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        held.countDown();
        Catalog.drain();
    }

    @Test
    public void categoriesFilterAndOpenTheirSongs() throws Exception {
        View screen = Catalog.select(activity, R.id.nav_category);
        RecyclerView list = loaded(screen, R.id.recycler_view, 4);
        // "roc" leaves one of the four categories, Rock; idle lets the filtered row settle before
        // it is tapped.
        search("roc");
        list = loaded(screen, R.id.recycler_view, 1);
        idle();
        Catalog.tap(list, 0);
        MediaItem item = openedItem();
        assertEquals(ItemType.CATEGORY, item.getType());
        assertEquals("Rock", item.getName());
    }

    @Test
    public void anEmptyFirstPageOfCategoriesSaysSo() throws Exception {
        // Asks the catalogue for its suggestions named "categories", of which there are none.
        AppSettings.serverUrl = Catalog.url + "suggestions?name=";
        // Here the screen gets an empty first page rather than a failure, and that selects the
        // err_no_playlist_found message.
        View screen = Catalog.select(activity, R.id.nav_category);
        idleUntil(() -> screen.findViewById(R.id.fl_empty).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.err_no_playlist_found), emptyMessage(screen));
    }

    @Test
    public void aProductionShowsItsAlbumsUnderItsName() throws Exception {
        // There are two productions. Tapping the second sets the action bar title to its name, and
        // adds a fragment tagged with that name that holds its 4 albums.
        RecyclerView list = loaded(Catalog.select(activity, R.id.nav_production), R.id.recycler_view, 2);
        Catalog.tap(list, 1);
        assertEquals("Lotus Studio", activity.getSupportActionBar().getTitle());
        loaded(activity.getSupportFragmentManager().findFragmentByTag("Lotus Studio").getView(), R.id.rv_albums, 4);

        // ClassParameter.from fixes the parameter type so the null argument resolves to the
        // ItemModel overload; with no production the fragment pages through all albums, 10 of 12
        // at first.
        androidx.fragment.app.Fragment all = ReflectionHelpers.callStaticMethod(app.browse.AlbumsFragment.class,
                "newInstance", ReflectionHelpers.ClassParameter.from(app.model.ItemModel.class, null));
        // commitNow attaches the fragment at once, so getView is non-null on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment, all).commitNow();
        loaded(all.getView(), R.id.rv_albums, 10);
    }

    @Test
    public void songDetailShowsTheSongsOfTheItemAndPlays() throws Exception {
        // The singer is built by hand and sent under the "item" extra, the same key openedItem
        // reads from started intents.
        MediaItem singer = new MediaItem();
        singer.setType(ItemType.SINGER);
        singer.setId("0");
        singer.setKey("Sok Dara");
        singer.setName("Sok Dara");
        SongDetailActivity detail = Robolectric.buildActivity(SongDetailActivity.class,
                new Intent(activity, SongDetailActivity.class).putExtra("item", singer)).setup().get();
        assertEquals("Sok Dara", ((TextView) detail.findViewById(R.id.tv_detail_name)).getText());
        // This singer has three songs; clicking the third plays Rain Song.
        RecyclerView list = loaded(detail.getWindow().getDecorView(), R.id.rv_song_by_cat, 3);
        list.getChildAt(2).findViewById(R.id.ll_songlist).performClick();
        assertEquals(PlayerService.ACTION_PLAY, shadowOf(detail).getNextStartedService().getAction());
        assertEquals("Rain Song", AppSettings.currentPlaylist.get(AppSettings.playPosition).getTitle());
    }

    /**
     * Runs a loader to its result and returns its code; the items go to its callback.
     */
    private static String load(PageLoader<?> loader) throws Exception {
        // idleUntil pumps until the status is FINISHED, which AsyncTask sets only after
        // onPostExecute; by then the callback has the items and get() returns without blocking.
        loader.execute();
        idleUntil(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
        return loader.get();
    }

    @Test
    public void loadersAnswerPagesTheEndAndFailures() throws Exception {
        ArrayList<Song> songs = new ArrayList<>();
        // Gathers every delivered page into songs, so the running size shows how many items each
        // load added.
        PageCallback<Song> callback = new PageCallback<Song>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(String response, ArrayList<Song> items) {
                songs.addAll(items);
            }
        };
        // Code "1" marks a page returned: popular page 1 has 10 songs, page 2 adds the other 4,
        // and page 3, past the end, answers "-1".
        assertEquals("1", load(new SongLoader(callback, "popular", "", 1)));
        assertEquals(10, songs.size());
        for (int i = 1; i < songs.size(); i++) {
            // Downloads come as strings and are parsed so the order is checked numerically; each
            // adjacent pair must be non-increasing.
            assertTrue(Integer.parseInt(songs.get(i - 1).getDownloads()) >= Integer.parseInt(songs.get(i).getDownloads()));
        }
        assertEquals("1", load(new SongLoader(callback, "popular", "", 2)));
        assertEquals(14, songs.size());
        assertEquals("-1", load(new SongLoader(callback, "popular", "", 3)));
        // The request list adds 3 more, 14 + 3 = 17.
        assertEquals("1", load(new SongLoader(callback, "request", "", 1)));
        assertEquals(17, songs.size());

        // A list type of "nothing" and an unreachable server both answer "0".
        assertEquals("0", load(new PageLoader<>(callback, Song::new, "nothing", 1, "")));
        AppSettings.serverUrl = "http://127.0.0.1:1/";
        assertEquals("0", load(new SongLoader(callback, "", "", 1)));
    }
}
