/*
 * Shows a list of PlaylistItem entries in a RecyclerView as picture-and-name cells. While the list
 * is unfiltered and loadMore holds, one progress row follows the cells. The list passed in is kept
 * by reference, so items the caller adds appear on the next notify. The filter builds a separate
 * list of name matches, which the adapter shows instead until an empty query sets it back to null.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.loader.PageLoader;
import app.model.PlaylistItem;

import com.dalrinor.music.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid cell (picture and name) for each item of the screen's list, which grows as pages come,
 * and after them a load-more row while another page may follow; the filter narrows the cells by
 * name.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<PlaylistItem> items;
    /**
     * Null means no filter is active; otherwise it holds the matches of the last query, shown in
     * place of items.
     */
    private List<PlaylistItem> filtered;
    /**
     * Set at construction when the first list already fills a page: with PageLoader.PAGE_SIZE of
     * 10, 10 items give true and 9 give false. Only hideLoadMore clears it.
     */
    private boolean loadMore;
    private Filter filter;

    public PlaylistAdapter(Context context, ArrayList<PlaylistItem> items) {
        this.items = items;
        loadMore = items.size() >= PageLoader.PAGE_SIZE;
    }

    private List<PlaylistItem> shown() {
        return filtered != null ? filtered : items;
    }

    @Override
    public int getItemCount() {
        // The progress row is counted only without a filter: 10 items with loadMore and no filter
        // give 11 rows, while a filter with 3 matches gives 3.
        return shown().size() + (loadMore && filtered == null ? 1 : 0);
    }

    public PlaylistItem getItem(int position) {
        return shown().get(position);
    }

    /**
     * Any position at or past the end of the shown list is the progress row, which getItemCount
     * adds as the last position.
     */
    public boolean isPlaceholder(int position) {
        return position >= shown().size();
    }

    public void hideLoadMore() {
        // Notifies only when the flag actually changes, so repeated calls cause no redraw.
        if (loadMore) {
            loadMore = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the progress row and type 1 a playlist cell; onCreateViewHolder inflates by
        // these values.
        return isPlaceholder(position) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            return new PlaylistViewHolder(inflater.inflate(R.layout.layout_playlist, parent, false));
        }
        // The progress row needs no bindings, so an empty anonymous subclass of the abstract
        // ViewHolder wraps it.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_progressbar, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Progress rows are skipped; only cells get a name and a picture, with the placeholder
        // drawable shown while Picasso loads.
        if (viewHolder instanceof PlaylistViewHolder) {
            PlaylistViewHolder holder = (PlaylistViewHolder) viewHolder;
            PlaylistItem item = shown().get(position);
            holder.name.setText(item.getName());
            Picasso.get().load(item.getImageUrl()).placeholder(R.drawable.placeholder_song).into(holder.image);
        }
    }

    public Filter getFilter() {
        // Built once and reused, so every search goes through the same Filter.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence query) {
                    FilterResults results = new FilterResults();
                    // Matching is a case-insensitive substring test; an empty query leaves
                    // results.values null, which publishResults turns into no filter.
                    String name = query.toString().toLowerCase();
                    if (!name.isEmpty()) {
                        ArrayList<PlaylistItem> matches = new ArrayList<>();
                        // Iterates a snapshot, since performFiltering runs on the Filter's worker
                        // thread while items may change on the main thread.
                        for (PlaylistItem item : new ArrayList<>(items)) {
                            if (item.getName().toLowerCase().contains(name)) {
                                matches.add(item);
                            }
                        }
                        results.values = matches;
                        results.count = matches.size();
                    }
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence query, FilterResults results) {
                    // Runs on the main thread; a null value clears the filter and brings back the
                    // load-more row if loadMore still holds.
                    filtered = (List<PlaylistItem>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        PlaylistViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_playlist);
            name = view.findViewById(R.id.tv_playlist_name);
        }
    }
}
