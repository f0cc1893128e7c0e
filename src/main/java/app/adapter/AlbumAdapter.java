/*
 * Shows a list of albums in a RecyclerView, one cell per entry: a non-null Album gets a cell with
 * a square image loaded by Picasso and its name, while a null entry gets a progress bar row.
 * getItemViewType tells the two apart, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills only album cells. The cell size is computed once in the constructor and
 * applied to every bound image. addAlbums and clear only change the list and call no notify
 * method, so the view shows the change once the caller notifies the adapter.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Album;

import com.dalrinor.music.R;
import com.dalrinor.utils.AppUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {

    private List<Album> albums = new ArrayList();
    private int imageSize;
    private final Context context;

    public AlbumAdapter(Context context) {
        this.context = context;
        // Computed once here, so every cell uses the same side length for its image.
        imageSize = new AppUtils(context).calculateGridSize(2,5);
    }
    @Override
    public int getItemCount() {
        return this.albums.size();
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so an item's id changes when entries before it are added
        // or removed.
        return (long) i;
    }

    public void addAlbums(List<Album> albums) {
        this.albums.addAll(albums);
    }

    @Override
    public int getItemViewType(int i) {
        // Type 1 is an album cell and type 0 a progress row; onCreateViewHolder relies on these
        // two values.
        if (this.albums.get(i) != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate;
        if (i == 1) {
            inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_albums, viewGroup, false);
            return new AlbumViewHolder(inflate);
        } else {
            inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new AlbumProgressViewHolder(inflate);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof AlbumAdapter.AlbumViewHolder) {
            AlbumAdapter.AlbumViewHolder holder = (AlbumAdapter.AlbumViewHolder) viewHolder;
            // Holders are reused, so the square size is set again on each bind rather than only
            // once.
            holder.albumArt.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));
            holder.albumName.setText(this.albums.get(i).getName());
            holder.albumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RequestCreator request = Picasso.get().load(this.albums.get(i).getImageUrl());
            request.placeholder(R.drawable.placeholder_song);
            request.into(holder.albumArt);
            // Bold is applied over whatever typeface the view already has, including the font set
            // in applyFont.
            holder.albumName.setTypeface(holder.albumName.getTypeface(), Typeface.BOLD);
        }
    }

    /**
     * True when the entry at i is null, the same test that makes getItemViewType return 0.
     */
    public boolean isPlaceholder(int i) {
        return this.albums.get(i) == null;
    }

    private static class AlbumProgressViewHolder extends RecyclerView.ViewHolder {
        private AlbumProgressViewHolder(View itemView) {
            super(itemView);
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        TextView albumName;
        RoundedImageView albumArt;

        AlbumViewHolder(View itemView) {
            super(itemView);
            TextView albumArtist = (TextView) itemView.findViewById(R.id.tv_album_artist);
            albumName = (TextView) itemView.findViewById(R.id.tv_album_name);
            albumArt = (RoundedImageView) itemView.findViewById(R.id.iv_albums);
            applyFont();
        }

        /**
         * Loads the typeface from assets each time a holder is built and uses the outer adapter's
         * context, which is why this holder class is not static.
         */
        private void applyFont(){
            // Applying font
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            albumName.setTypeface(font, Typeface.NORMAL);
        }
    }

    public void clear() {
        List list = this.albums;
        if (list != null) {
            list.clear();
        }
    }

}
