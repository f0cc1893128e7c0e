/*
 * Robolectric tests for the settings and suggestion screens, each starting with Catalog.prepare on
 * the test application. The first test toggles the download switch, then checks the saved
 * preference and what AppSettings.load reads back. The second test submits suggestions and reads
 * the catalogue's suggestions endpoint through suggestions() to see what was stored.
 */
package com.dalrinor.music;

import static com.dalrinor.music.Catalog.idle;
import static com.dalrinor.music.Catalog.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.dalrinor.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Scanner;

/**
 * The settings and suggestion screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Catalog {
    @Test
    public void theDownloadSwitchIsKeptAndReadAtStart() {
        Catalog.prepare(RuntimeEnvironment.getApplication());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SwitchCompat downloads = settings.findViewById(R.id.sw_download);
        assertTrue(downloads.isChecked());
        downloads.performClick();
        assertFalse(AppSettings.downloadEnabled);
        // Setting the field to true before load shows that load takes the stored false rather than
        // keeping the field's current value.
        AppSettings.downloadEnabled = true;
        AppSettings.load(settings);
        assertFalse(AppSettings.downloadEnabled);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(AppSettings.KEY_DOWNLOAD, true));
    }

    private static String suggestions() throws Exception {
        try (Scanner in = new Scanner(new URL(Catalog.url + "suggestions").openStream(), "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // response body as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void aSuggestionReachesTheCatalogueAndAnEmptyNameIsRefused() throws Exception {
        Catalog.prepare(RuntimeEnvironment.getApplication());
        SuggestionActivity suggest = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        EditText name = suggest.findViewById(R.id.et_song_name);
        // A name of only spaces must count as empty.
        name.setText("  ");
        suggest.findViewById(R.id.btn_send).performClick();
        idle();
        assertEquals(suggest.getString(R.string.suggestion_empty), name.getError());
        assertFalse(suggest.isFinishing());
        // Running idle() first lets any pending send finish, so "[]" shows that nothing was
        // stored.
        assertEquals("[]", suggestions().trim());

        name.setText("River of Stars");
        suggest.findViewById(R.id.btn_send).performClick();
        // The screen closing marks the send as done before the catalogue is read.
        idleUntil(suggest::isFinishing);
        assertTrue(suggestions().contains("\"name\": \"River of Stars\""));
    }
}
