package com.dalrinor.music;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.browse.AllSongsFragment;
import app.model.ItemType;
import app.model.MediaItem;

import com.squareup.picasso.Picasso;

/**
 * The songs of the MediaItem in the extra "item": an album, a singer or a category, under its name
 * and picture.
 */
public class SongDetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_detail);
        // Callers must put a MediaItem under "item". It is used without a null check.
        MediaItem item = (MediaItem) getIntent().getSerializableExtra("item");
        setTitle(item.getName());
        ((TextView) findViewById(R.id.tv_detail_name)).setText(item.getName());
        // With no picture address, Picasso is not asked and the layout's own image stays.
        if (item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {
            Picasso.get().load(item.getImageUrl()).placeholder(R.drawable.placeholder_song)
                    .into((ImageView) findViewById(R.id.iv_detail));
        }
        // On recreation the fragment manager restores the list itself. Adding it again would show
        // it twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_detail_songs, AllSongsFragment.newInstance("", filter(item)))
                    .commit();
        }
    }

    /**
     * The catalogue's song field that the item names, and its value; with id "0" the key names it.
     */
    private static String[] filter(MediaItem item) {
        // For example, an album with id "0" and key "k" filters on albumId "k". A singer with id
        // "0" is matched by artistName instead of artistId. Categories always use the id.
        boolean byKey = "0".equals(item.getId());
        if (item.getType() == ItemType.ALBUM) {
            return new String[]{"albumId", byKey ? item.getKey() : item.getId()};
        } else if (item.getType() == ItemType.SINGER) {
            return byKey ? new String[]{"artistName", item.getKey()} : new String[]{"artistId", item.getId()};
        }
        return new String[]{"categoryId", item.getId()};
    }
}
