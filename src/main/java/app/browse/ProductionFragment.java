/*
 * Loads the first page of productions when the view is created and shows them in a two-column grid
 * through PlaylistAdapter. A tap on a cell opens AlbumsFragment for that production, titled with
 * its name. The productions list is shared with the adapter, and only a result of "1" replaces its
 * content. Without a network, with no data or on a server error, the grid is hidden and an empty
 * state offers to load again.
 */
package app.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PlaylistAdapter;
import app.core.callback.PageCallback;
import app.core.loader.PageLoader;
import app.model.PlaylistItem;

import com.dalrinor.music.MainActivity;
import com.dalrinor.music.R;
import com.dalrinor.utils.AppUtils;
import com.dalrinor.utils.ItemClickListener;
import com.dalrinor.utils.NetworkUtils;

import java.util.ArrayList;

/**
 * The productions; a tap shows the albums of that production under its name.
 */
public class ProductionFragment extends Fragment {
    /**
     * Handed to each new adapter by reference, so the click handler indexes the same list the grid
     * shows.
     */
    private final ArrayList<PlaylistItem> productions = new ArrayList<>();
    private RecyclerView recyclerView;
    private FrameLayout emptyView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_category, container, false);
        recyclerView = root.findViewById(R.id.recycler_view);
        emptyView = root.findViewById(R.id.fl_empty);
        progressBar = root.findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.addOnItemTouchListener(new ItemClickListener(getContext(), (view, position) -> {
            // Positions past the list are ignored: with 10 productions the adapter adds a progress
            // row at position 10, which this check skips.
            if (position < productions.size()) {
                PlaylistItem item = productions.get(position);
                ((MainActivity) requireActivity()).showFragment(AlbumsFragment.newInstance(item), item.getName(),
                        requireActivity().getSupportFragmentManager());
            }
        }));
        loadProductions();
        return root;
    }

    private void loadProductions() {
        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            showEmptyState(R.layout.layout_err_internet, R.string.err_internet_not_conn);
            return;
        }
        // Only page 1 is requested, with an empty query.
        new PageLoader<>(new PageCallback<PlaylistItem>() {
            @Override
            public void onStart() {
                emptyView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(String response, ArrayList<PlaylistItem> items) {
                if (getContext() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                if (response.equals("1")) {
                    productions.clear();
                    productions.addAll(items);
                    recyclerView.setVisibility(View.VISIBLE);
                    // A new adapter is set on each successful load, so the grid shows the
                    // refreshed list from the top.
                    recyclerView.setAdapter(new PlaylistAdapter(getContext(), productions));
                } else if (response.equals("-1")) {
                    showEmptyState(R.layout.layout_err_nodata, R.string.err_no_data);
                } else {
                    showEmptyState(R.layout.layout_err_server, R.string.err_server);
                }
            }
        }, PlaylistItem::new, "productions", 1, "").execute();
    }

    private void showEmptyState(int layout, int message) {
        recyclerView.setVisibility(View.GONE);
        // The empty state's action retries the same load.
        AppUtils.showEmptyState(emptyView, layout, getString(message), view -> loadProductions());
    }
}
