/*
 * Shows a list of Artist entries as round picture cells with a name, or a progress bar row where
 * an entry is null. Each cell's side length is computed once in the constructor. Binding sizes the
 * view, image and card to that square and rounds them with half the side as radius, so they appear
 * as circles. addCategories appends and refreshes the whole list, while clear only empties it and
 * leaves notifying to the caller.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Artist;

import com.dalrinor.music.R;
import com.dalrinor.utils.AppUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {
    private List<Artist> categories = new ArrayList();
    private int itemSize;
    private final Context context;

    public CategoryAdapter(Context context) {
        this.context = context;
        // Fixed for the adapter's life; every bound cell uses this one side length.
        itemSize = new AppUtils(context).calculateGridSize(3,20);
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    @Override
    public long getItemId(int i) {
        return (long) i;
    }

    public void addCategories(List<Artist> categories) {
        this.categories.addAll(categories);
        // notifyDataSetChanged rebinds every row, not just the appended range.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int i) {
        // Null entries become type 0 and get the progress layout; non-null ones are type 1.
        if (this.categories.get(i) != null) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate;
        if (i == 1) {
            inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_cat, viewGroup, false);
            return new CategoryAdapter.CategoryViewHolder(inflate);
        } else {
            inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new CategoryAdapter.CategoryProgressViewHolder(inflate);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof CategoryViewHolder) {
            CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
            // The background image is hidden on every bind, so a reused holder never shows it.
            holder.backgroundImage.setVisibility(View.GONE);
            Artist category = getCategory(i);

            // All three views get the same square size so the card, its content and the image line
            // up; this runs on each bind because holders are reused.
            holder.categoryView.setLayoutParams(new FrameLayout.LayoutParams(itemSize, itemSize));
            holder.categoryImage.setLayoutParams(new FrameLayout.LayoutParams(itemSize, itemSize));
            holder.cardView.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));

            // Half the side as radius makes a circle; with integer division a side of 301 gives a
            // radius of 150.
            holder.cardView.setRadius(itemSize/2);
            holder.categoryImage.setCornerRadius(itemSize/2);


            holder.categoryName.setText(category.getName());
            holder.categoryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RequestCreator request = Picasso.get().load(category.getImageUrl());
            request.placeholder(R.drawable.placeholder_artist);
            request.into(holder.categoryImage);
        }
    }

    /**
     * Returns the raw entry, which is null for a progress row; onBindViewHolder only calls it for
     * category cells, whose entries are non-null.
     */
    public Artist getCategory(int i) {
        return this.categories.get(i);
    }

    public void clear() {
        List list = this.categories;
        if (list != null) {
            list.clear();
        }
    }

    public boolean isPlaceholder(int i) {
        // Same null test as getItemViewType, so it is true exactly for progress rows.
        return this.categories.get(i) == null;
    }

    private static class CategoryProgressViewHolder extends RecyclerView.ViewHolder {
        private CategoryProgressViewHolder(View itemView) {
            super(itemView);
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView categoryName;
        RoundedImageView categoryImage;
        ImageView backgroundImage;
        CardView cardView;
        View categoryView;

        CategoryViewHolder(View itemView) {
            super(itemView);
            categoryName = (TextView) itemView.findViewById(R.id.tv_cat);
            categoryImage = (RoundedImageView) itemView.findViewById(R.id.iv_cat);
            backgroundImage = (ImageView) itemView.findViewById(R.id.iv);
            cardView = (CardView) itemView.findViewById(R.id.cv_cat);
            LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.ll);
            categoryView = itemView.findViewById(R.id.view_cat);
            applyFont();
        }

        /**
         * Reads the typeface from assets for each new holder, using the adapter's context, so this
         * holder class cannot be static.
         */
        private void applyFont(){
            // Applying font
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            categoryName.setTypeface(font, Typeface.NORMAL);
        }
    }
}
