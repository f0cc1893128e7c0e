/*
 * Calls onLoadMore with the next page number when a downward scroll shows the list's last row.
 */
package com.dalrinor.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last row comes into view.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layoutManager;
    /**
     * Starts at 1 because the first page is already shown; the pre-increment makes the first
     * request ask for page 2.
     */
    private int currentPage = 1;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int current_page, int lastItemPosition);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int lastItemPosition = layoutManager.findLastVisibleItemPosition();
        // dy above zero limits this to downward scrolls; upward or layout-only passes never load.
        if (dy > 0 && lastItemPosition == layoutManager.getItemCount() - 1) {
            onLoadMore(++currentPage, lastItemPosition);
        }
    }
}
