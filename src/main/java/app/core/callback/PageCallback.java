package app.core.callback;

import java.util.ArrayList;

/**
 * Told before a page is asked for, then of its result: "1" with the items, "-1" past the last
 * page, anything else on a failure.
 */
public interface PageCallback<T> {
    /**
     * Runs before the request, on the main thread, so a screen can show progress.
     */
    void onStart();

    void onResult(String response, ArrayList<T> items);
}
