/*
 * Shows songs in a RecyclerView with their title, category, duration, size, view and download
 * counts and art, or a progress row for a null entry. Two lists work together: songs is what is
 * drawn and what row positions index, while allSongs keeps every added song. allSongs is what
 * SongFilter searches and what indexOfSong maps a tapped row back into before calling the
 * listener. A row's equalizer replaces its art when the player service reports playback of a song
 * with the same id. The option button opens a popup whose actions act on the song at the row's
 * position in songs.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.SongListener;
import app.model.ItemType;
import app.model.MediaItem;
import app.model.Song;

import com.dalrinor.music.PlayerService;
import com.dalrinor.music.R;
import com.dalrinor.music.SongDetailActivity;
import com.dalrinor.utils.AppSettings;
import com.dalrinor.utils.AppUtils;
import com.dalrinor.utils.DownloadManager;
import com.dalrinor.utils.NetworkUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for song list
 */
public class SongAdapter extends RecyclerView.Adapter {
    /**
     * songs holds the rows currently shown, which may be filtered. allSongs holds every song that
     * has been added and not removed, and positions sent to the listener refer to this list.
     */
    private ArrayList<Song> songs = new ArrayList();
    private ArrayList<Song> allSongs = new ArrayList();
    private SongFilter filter;
    private AppUtils songUtils;
    /**
     * Compared with "playlist" to turn the add action into removal from the playlist.
     */
    private String source;
    private Context context;
    /**
     * Receives a click with an index into allSongs, and onSongsChanged after a playlist removal.
     */
    private SongListener listener;
    private DownloadManager downloadManager;

    public SongAdapter(Context context, SongListener songListener, String source) {
        this.context = context;
        this.source = source;
        listener = songListener;
        this.songUtils = new AppUtils(context);
        downloadManager = new DownloadManager(context);
    }

    @Override
    public int getItemCount() {
        return this.songs.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they shift whenever the shown list is filtered or a row is
        // removed.
        return (long) i;
    }

    public void addSongs(List<Song> songs) {
        // Appends to both lists, so an added song shows at once even while a search narrows songs,
        // and is also part of later searches.
        this.songs.addAll(songs);
        this.allSongs.addAll(songs);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int i) {
        // Type 1 is a song row and type 0 a progress row for a null entry; onCreateViewHolder
        // depends on these values.
        if (this.songs.get(i) != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate;
        if (i == 1) {
            inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_song_item, viewGroup, false);
            return new SongAdapter.SongViewHolder(inflate);
        } else {
            inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new SongAdapter.SongProgressViewHolder(inflate);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof SongAdapter.SongViewHolder) {
            Song data = this.songs.get(position);
            SongAdapter.SongViewHolder holder = (SongAdapter.SongViewHolder) viewHolder;
            // Views, downloads and size are stored as strings and parsed here; a null or
            // non-numeric value makes parseDouble throw.
            holder.viewsText.setText(songUtils.formatCount(Double.parseDouble(data.getViews())));
            holder.downloadText.setText(songUtils.formatCount(Double.parseDouble(data.getDownloads())));
            holder.nameText.setText(this.songs.get(position).getTitle());
            holder.durationText.setText(this.songs.get(position).getDuration());
            holder.sizeText.setText(songUtils.formatSize(Double.parseDouble(data.getSize())));
            RequestCreator request;
            String imageUrl = this.songs.get(position).getImageUrl();
            String albumArt = this.songs.get(position).getAlbumArt();

            // Art falls back in order: the song's own image URL, then its album art, then the
            // launcher icon. For example, a null image URL and a non-empty album art URL loads the
            // album art, with the song placeholder shown on error.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                request = Picasso.get().load(imageUrl);
                request.placeholder(R.mipmap.ic_launcher);
                request.error(R.drawable.placeholder_song);
            } else if (albumArt != null && !albumArt.isEmpty()) {
                request = Picasso.get().load(albumArt);
                request.placeholder(R.mipmap.ic_launcher);
                request.error(R.drawable.placeholder_song);
            } else {
                request = Picasso.get().load(R.mipmap.ic_launcher);
                request.error(R.mipmap.ic_launcher);
            }

            request.into(holder.albumArt);
            // When nothing is playing the first test short-circuits, so playingSongs is read only
            // during playback; the equalizer replaces the art only when the playing song's id
            // equals this row's id. Both branches set both views, since a reused holder may carry
            // the other state.
            if (!PlayerService.isPlaying() || !(AppSettings.playingSongs.get(AppSettings.playingIndex)).getId()
                    .equals(this.songs.get(position).getId())) {
                holder.albumArt.setVisibility(View.VISIBLE);
                holder.equalizerView.setVisibility(View.GONE);
                holder.equalizerView.stopBars();
            } else {
                holder.albumArt.setVisibility(View.GONE);
                holder.equalizerView.setVisibility(View.VISIBLE);
                holder.equalizerView.animateBars();
            }

            holder.categoryText.setText(this.songs.get(position).getCategory());
            // The position is read when tapped, not when bound, because rows can move after
            // binding; it is checked against the current size of songs before use.
            holder.songContainer.setOnClickListener(view -> {
                if (this.songs.size() > viewHolder.getAdapterPosition()) {
                    // The listener gets the index in allSongs, not the row position. For example,
                    // if a search leaves only B from allSongs [A, B], tapping row 0 sends index 1.
                    listener.onSongClick(indexOfSong(songs.get(viewHolder.getAdapterPosition()).getId()));
                }
            });

            holder.optionButton.setOnClickListener(view -> {
                // The position passed here is taken at tap time and is used again when a menu item
                // is chosen.
                showPopupMenu(holder.optionButton, viewHolder.getAdapterPosition());
            });
        }
    }

    /**
     * Linear scan for the first song in allSongs with this id. When none matches it returns 0, the
     * same as a match at the first song.
     */
    private int indexOfSong(String id) {
        int index = 0;
        for(int i = 0; i<allSongs.size(); i++){
            if(id.equals(allSongs.get(i).getId())){
                index = i;
                break;
            }
        }
        return index;
    }

    private static class SongProgressViewHolder extends RecyclerView.ViewHolder {
        private SongProgressViewHolder(View itemView) {
            super(itemView);
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        private EqualizerView equalizerView;
        private ImageView optionButton;
        private TextView categoryText;
        private TextView nameText;
        private TextView viewsText;
        private TextView downloadText;
        private TextView sizeText;
        private TextView durationText;
        private ImageView albumArt;
        private RelativeLayout songContainer;

        SongViewHolder(View view) {
            super(view);
            songContainer = (RelativeLayout) view.findViewById(R.id.ll_songlist);
            viewsText = (TextView) view.findViewById(R.id.tv_views);
            downloadText = (TextView) view.findViewById(R.id.tv_download);
            sizeText = (TextView) view.findViewById(R.id.tv_size);
            nameText = (TextView) view.findViewById(R.id.tv_songlist_name);
            durationText = (TextView) view.findViewById(R.id.tv_duration);
            equalizerView = (EqualizerView) view.findViewById(R.id.equalizer_view);
            categoryText = (TextView) view.findViewById(R.id.tv_songlist_cat);
            albumArt = (ImageView) view.findViewById(R.id.iv_songlist);
            optionButton = (ImageView) view.findViewById(R.id.iv_songlist_option);
            ImageView downloadIcon = (ImageView) view.findViewById(R.id.iv_download_icon);
            // With downloads disabled the count and its icon are hidden when the holder is built;
            // showPopupMenu hides the menu action by the same flag.
            if(!AppSettings.downloadEnabled){
                downloadText.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
            }

            applyFont();
        }

        /**
         * Reads the typeface from assets for every new holder through the adapter's context, which
         * is why this holder is an inner class.
         */
        private void applyFont() {
            // Applying font
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            nameText.setTypeface(font, Typeface.NORMAL);
            categoryText.setTypeface(font, Typeface.NORMAL);
        }
    }

    /**
     * Empties both lists but does not notify the RecyclerView; the caller has to refresh it.
     */
    public void clear() {
        if (this.songs != null) {
            this.songs.clear();
        }

        if (this.allSongs != null) {
            this.allSongs.clear();
        }
    }

    public Filter getFilter() {
        // Built on first use and then reused, so all searches go through one filter.
        if (this.filter == null) {
            this.filter = new SongFilter();
        }
        return this.filter;
    }

    private class SongFilter extends Filter {
        private SongFilter() {
        }

        @Override
        protected FilterResults performFiltering(CharSequence songName) {
            songName = songName.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();
            if (songName.toString().length() > 0) {
                ArrayList filteredItems = new ArrayList();
                int count = SongAdapter.this.allSongs.size();
                for (int i = 0; i < count; i++) {
                    if (SongAdapter.this.allSongs.get(i).getTitle().toLowerCase().contains(songName)) {
                        filteredItems.add(SongAdapter.this.allSongs.get(i));
                    }
                }
                filterResults.count = filteredItems.size();
                filterResults.values = filteredItems;
            } else {
                // An empty query restores every song by publishing a copy of allSongs as the new
                // songs list, so the two fields stay separate lists.
                synchronized (this) {
                    filterResults.values = new ArrayList(SongAdapter.this.allSongs);
                    filterResults.count = SongAdapter.this.allSongs.size();
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the main thread and replaces songs with the result list; allSongs is
            // untouched, so clearing the query brings every song back.
            SongAdapter.this.songs = (ArrayList) filterResults.values;
            SongAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * i is a row position in songs, and the song is looked up only when an item is chosen, so it
     * reflects the list at that moment.
     */
    private void showPopupMenu(ImageView imageView, final int i) {
        PopupMenu popup = new PopupMenu(context, imageView);
        popup.getMenuInflater().inflate(R.menu.popup_song, popup.getMenu());
        // In a playlist the same menu item removes instead of adds, and the handler below branches
        // on source the same way.
        if (source.equals("playlist")) {
            popup.getMenu().findItem(R.id.popup_add_song).setTitle(context.getString(R.string.remove));
        }

        // Actions that cannot work are hidden up front: the YouTube search when that app is not
        // installed and download when downloads are disabled.
        if (!songUtils.isYoutubeInstalled()) {
            popup.getMenu().findItem(R.id.popup_youtube).setVisible(false);
        }

        if(!AppSettings.downloadEnabled){
            popup.getMenu().findItem(R.id.popup_download).setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Song song = songs.get(i);
                MediaItem mediaItem;
                Intent intent;
                String imgUrl;
                switch (item.getItemId()) {
                    case R.id.popup_add_song:
                        if (source.equals("playlist")) {
                            downloadManager.removeFromPlaylist(song.getId(), true);
                            // The song leaves both lists, so a later search leaves it out and
                            // positions sent to the listener no longer count it.
                            songs.remove(i);
                            allSongs.remove(song);
                            notifyItemRemoved(i);
                            Toast.makeText(context, context.getString(R.string.remove_from_playlist), Toast.LENGTH_SHORT)
                                    .show();
                            // The listener is told of each removal, so its own list follows.
                            listener.onSongsChanged();
                        } else {
                            songUtils.addToPlaylist(song, true);
                        }
                        return true;
                    case R.id.popup_favorite:
                        downloadManager.addFavorite(song);
                        Toast.makeText(context, context.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT)
                                .show();
                        return true;
                    case R.id.popup_download:
                        // Without a network the choice does nothing and still closes the menu.
                        if (NetworkUtils.isNetworkAvailable(context)) {
                            songUtils.downloadSong(songs.get(i));
                        }
                        return true;
                    case R.id.popup_artist:
                        // With an artist name, the switch breaks to the shared code after it that
                        // opens SongDetailActivity; without one it returns without opening
                        // anything. The artist name serves as both name and key.
                        if (song.getArtistName() != null) {
                            intent = new Intent(context, SongDetailActivity.class);
                            mediaItem = new MediaItem();
                            mediaItem.setType(ItemType.SINGER);
                            mediaItem.setId("0");
                            mediaItem.setName(song.getArtistName());
                            mediaItem.setKey(song.getArtistName());
                            imgUrl = song.getImageUrl();
                            break;
                        }
                        return true;
                    case R.id.popup_album:
                        // Same pattern as the artist case, keyed by the album id and showing the
                        // album art.
                        if (song.getAlbumId() != null) {
                            intent = new Intent(context, SongDetailActivity.class);
                            mediaItem = new MediaItem();
                            mediaItem.setType(ItemType.ALBUM);
                            mediaItem.setId("0");
                            mediaItem.setName(song.getAlbumName());
                            mediaItem.setKey(song.getAlbumId());
                            imgUrl = song.getAlbumArt();
                            break;
                        }
                        return true;
                    case R.id.popup_share:
                        songUtils.shareSong(songs.get(i), true);
                        return true;
                    case R.id.popup_youtube:
                        Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
                        // Setting the package sends the search only to the YouTube app.
                        searchIntent.setPackage("com.google.android.youtube");
                        searchIntent.putExtra("query", songs.get(i).getTitle());
                        // The new-task flag is needed for starting an activity from a context that
                        // may not be an activity.
                        searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(searchIntent);
                        return true;
                    default:
                        return true;
                }

                // Reached only by the artist and album cases via break, which is why mediaItem,
                // intent and imgUrl are set only there.
                mediaItem.setImageUrl(imgUrl);
                intent.putExtra("item", mediaItem);
                context.startActivity(intent);

                return true;

            }
        });
        popup.show();
    }
}
