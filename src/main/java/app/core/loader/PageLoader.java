package app.core.loader;

import android.net.Uri;
import android.os.AsyncTask;

import app.core.callback.PageCallback;

import com.dalrinor.utils.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches one page of a catalogue list (a JSON array) and hands it to the callback on the main
 * thread: "1" with the items, "-1" for an empty page, "0" when the server can't be reached or
 * answers an error.
 */
public class PageLoader<T> extends AsyncTask<String, Void, String> {
    /**
     * Sent as _limit on every request; PlaylistAdapter compares list sizes with it.
     */
    public static final int PAGE_SIZE = 10;

    public interface Parser<T> {
        T parse(JSONObject json);
    }

    private final PageCallback<T> callback;
    private final Parser<T> parser;
    private final Uri.Builder request;
    private final ArrayList<T> items = new ArrayList<>();

    /**
     * The query is sent as given (the screens encode it); each filter is a name and a
     * value, and an empty value is left out.
     */
    public PageLoader(PageCallback<T> callback, Parser<T> parser, String list, int page, String query,
                      String... filters) {
        this.callback = callback;
        this.parser = parser;
        // E.g. list "songs" and page 2 ask for the songs URL with _page=2&_limit=10.
        request = Uri.parse(AppSettings.absoluteUrl(list)).buildUpon()
                .appendQueryParameter("_page", String.valueOf(page))
                .appendQueryParameter("_limit", String.valueOf(PAGE_SIZE));
        if (query != null && !query.isEmpty()) {
            // Appended raw so the screen's encoding is not doubled: "a b" arrives as "a%20b" and
            // goes out as q=a%20b.
            request.encodedQuery(request.build().getEncodedQuery() + "&q=" + query);
        }
        // Pairs are read two at a time; a trailing name with no value is ignored.
        for (int i = 0; i + 1 < filters.length; i += 2) {
            if (filters[i + 1] != null && !filters[i + 1].isEmpty()) {
                request.appendQueryParameter(filters[i], filters[i + 1]);
            }
        }
    }

    /**
     * Reads a whole answer as text; null when the server answers an error.
     */
    public static String fetch(HttpURLConnection connection) throws java.io.IOException {
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // Any status outside 2xx counts as an error, e.g. 404 / 100 = 4.
        if (connection.getResponseCode() / 100 != 2) {
            return null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(connection.getInputStream(), body);
        return body.toString("UTF-8");
    }

    /**
     * Copies a whole stream, then closes it.
     */
    public static void copy(InputStream from, java.io.OutputStream to) throws java.io.IOException {
        try (InputStream in = from) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream; the output stream is left open.
            for (int n; (n = in.read(buffer)) > 0; ) {
                to.write(buffer, 0, n);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.build().toString()).openConnection();
            String body = fetch(connection);
            if (body == null) {
                return "0";
            }
            // A body that is not a JSON array throws and gives "0".
            JSONArray array = new JSONArray(body);
            for (int i = 0; i < array.length(); i++) {
                items.add(parser.parse(array.getJSONObject(i)));
            }
            // An empty array means the list is past its last page.
            return items.isEmpty() ? "-1" : "1";
        } catch (java.io.IOException | JSONException e) {
            return "0";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // Runs on the main thread; items was filled by the background step.
        callback.onResult(response, items);
    }
}
