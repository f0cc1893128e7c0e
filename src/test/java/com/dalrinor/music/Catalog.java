package com.dalrinor.music;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrinor.utils.AppSettings;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's side of a run: starts the catalogue stand-in (json-server on a copy of
 * stubs/catalog/db.json, on a free port of this machine), points the app's setting at it and idles
 * the main looper while background work ends. Test classes that talk to the catalogue extend it.
 */
public class Catalog {
    private static Process server;
    public static String url;

    @BeforeClass
    public static void start() throws Exception {
        File bin = new File("stubs/catalog/node_modules/.bin/json-server");
        File db = new File("target/catalog/db.json");
        db.getParentFile().mkdirs();
        // json-server writes changes back to its file. Working on a copy keeps the stub intact,
        // and every run starts from the same data.
        Files.copy(new File("stubs/catalog/db.json").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        int port;
        // Port 0 lets the system pick a free port. The socket closes at once so json-server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port + "/";
        server = new ProcessBuilder(bin.getPath(), "--host", "127.0.0.1", "--port", String.valueOf(port),
                "--static", "stubs/catalog/public", "--quiet", db.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/catalog/server.log")).start();
        // Polls every 100 ms for up to 30 s. It gives up early if the process has exited.
        for (long deadline = System.currentTimeMillis() + 30000; !answers(); Thread.sleep(100)) {
            if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("json-server did not start, see target/catalog/server.log");
            }
        }
    }

    private static boolean answers() {
        try {
            // Any 200 on "songs" means ready. A refused connection throws and counts as not ready
            // yet.
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "songs").openConnection();
            return connection.getResponseCode() == 200;
        } catch (Exception notYet) {
            return false;
        }
    }

    @AfterClass
    public static void stop() throws InterruptedException {
        server.destroy();
        // Waits until the process is gone, so its port and files are free for the next start.
        server.waitFor();
    }

    /**
     * What the app's start needs from its host: the setting that names the catalogue, and
     * Picasso's provider (Robolectric does not create the manifest's providers).
     */
    public static void prepare(Context context) {
        // commit writes synchronously, before load reads the setting. The address ends with "/",
        // as absoluteUrl needs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AppSettings.KEY_SERVER, url).commit();
        AppSettings.load(context);
        // Robolectric creates no manifest providers itself.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Runs the main looper's work of the next 20 ms (delayed posts and frames too).
     */
    public static void idle() {
        // Moves the looper's clock 20 ms on and runs everything that becomes due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Lets the background work queued so far end, then runs what it handed to the main looper.
     */
    public static void drain() throws Exception {
        idle();
        // A no-op queued on the serial executor runs only after every task queued before it. get
        // waits for that. The first idle lets the main looper queue its tasks, and the last runs
        // their results.
        java.util.concurrent.FutureTask<Void> done = new java.util.concurrent.FutureTask<>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
        idle();
    }

    /**
     * Picks a drawer item and returns the view of the screen it shows.
     */
    public static View select(MainActivity activity, int id) {
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        MenuItem item = navigation.getMenu().findItem(id);
        // Calls the activity's handler directly, without opening the drawer.
        activity.onNavigationItemSelected(item);
        idle();
        // The screen is found by a tag equal to the item's title. Null when no such fragment
        // exists.
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag(item.getTitle().toString());
        return screen == null ? null : screen.getView();
    }

    /**
     * Types a query into the screen's search view.
     */
    public static void search(MainActivity activity, String query) {
        // The options menu must already exist, so the activity must be set up.
        SearchView searchView = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search_home).getActionView();
        // The view is opened before the query is set. true submits the query.
        searchView.setIconified(false);
        searchView.setQuery(query, true);
    }

    /**
     * A finger's tap on a row of a list.
     */
    public static void tap(RecyclerView list, int position) {
        // The row must be laid out, or findViewByPosition returns null.
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the row's centre read as a single tap, well short of a long
        // press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Idles the main looper until the condition holds; fails after 10 s.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Checks before each idle and retries every 20 ms of real time.
        for (long deadline = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }
}
