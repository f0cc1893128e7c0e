/*
 * Collects a song name and an optional note, checks them on the main thread, then posts them as
 * one JSON object to the catalogue's suggestions path from an AsyncTask. The task reports back on
 * the main thread with a toast, and the screen closes only when the post succeeded, so after a
 * failed send the typed text stays for another try.
 */
package com.dalrinor.music;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.loader.PageLoader;

import com.dalrinor.utils.AppSettings;
import com.dalrinor.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a song suggestion (a name and an optional note) to the catalogue; an empty name is refused.
 */
public class SuggestionActivity extends AppCompatActivity {
    private EditText nameText;
    private EditText noteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        nameText = findViewById(R.id.et_song_name);
        noteText = findViewById(R.id.et_note);
        findViewById(R.id.btn_send).setOnClickListener(view -> send());
    }

    private void send() {
        // Trimmed, so a name of only spaces counts as empty and gets both the field error and the
        // toast.
        String name = nameText.getText().toString().trim();
        if (name.isEmpty()) {
            nameText.setError(getString(R.string.suggestion_empty));
            Toast.makeText(this, R.string.suggestion_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked before the body is built, so no task starts without a connection.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.err_internet_not_conn, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject suggestion = new JSONObject();
        try {
            suggestion.put("name", name).put("note", noteText.getText().toString().trim());
        } catch (JSONException e) {
            // Two string values under fixed keys are not expected to make put fail, so this turns
            // the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
        new SendTask().execute(suggestion.toString());
    }

    private class SendTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... body) {
            HttpURLConnection connection = null;
            try {
                // absoluteUrl joins the relative path to AppSettings.serverUrl, so the post goes
                // to the catalogue named in the settings.
                connection = (HttpURLConnection) new URL(AppSettings.absoluteUrl("suggestions")).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // setDoOutput allows the body to be written; the stream is closed before fetch
                // reads the response.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body[0].getBytes("UTF-8"));
                }
                // Success means PageLoader.fetch returned a non-null result; an IOException counts
                // as failure.
                return PageLoader.fetch(connection) != null;
            } catch (IOException e) {
                return false;
            } finally {
                // Still null if the URL or openConnection threw.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            Toast.makeText(SuggestionActivity.this, sent ? R.string.suggestion_sent : R.string.suggestion_failed,
                    Toast.LENGTH_SHORT).show();
            if (sent) {
                finish();
            }
        }
    }
}
