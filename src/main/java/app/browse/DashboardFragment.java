/*
 * Builds a five-tab home screen: a ViewPager of child fragments linked to a TabLayout, with the
 * action bar title following the selected page. onCreateView inflates the layout, keeps the
 * activity and the child fragment manager, and then calls setupViews. setupViews builds the tab
 * list, hands it to TabPagerAdapter, links the tabs to the pager and tints the icons. The same
 * tabs list feeds the adapter (page titles and fragments) and the page listener (action bar
 * title), so its order decides both what each page shows and which title appears. setupViews must
 * run after context and fragmentManager are set, because it reads both.
 */
package app.browse;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalrinor.music.MainActivity;
import com.dalrinor.music.R;
import com.google.android.material.tabs.TabLayout;

import app.model.TabItem;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends Fragment {

    private FragmentManager fragmentManager;
    /**
     * When a page is selected, the tab at the same index in tabs supplies the action bar title;
     * the scroll callbacks do nothing.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setTitle(tabs.get(position).getTitle());
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Filled in setupViews; entry i matches page i of the pager and tab i of the TabLayout.
     */
    private List<TabItem> tabs;
    private TabLayout tabLayout;
    private Context context;
    private View rootView;

    /**
     * Walks the TabLayout's inner views: its first child holds one view group per tab, and each
     * TextView inside a tab gets the asset font in bold. The tab views exist only after
     * setupWithViewPager, which is why this is the last step of setupViews.
     */
    private void applyTabFont(TabLayout tabLayout) {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
                    ((TextView) tabViewChild).setTypeface(font, Typeface.BOLD);
                }
            }
        }
    }

    /**
     * Reaches the support action bar by casting the host context to MainActivity; if there is no
     * action bar, the title stays as it was.
     */
    private void setTitle(String title) {
        ActionBar actionBar = ((MainActivity) context).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("" + title);
        }
    }

    private void setupViews() {
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        tabs = new ArrayList<>();
        // The first argument is the tab's type key; TabPagerAdapter.getItem switches on getType()
        // with cases 0 to 4, so these keys and that switch must stay in step.
        tabs.add(new TabItem("0", getString(R.string.tab_new), R.drawable.ic_home_512dp));
        tabs.add(new TabItem("1", getString(R.string.tab_popular), R.drawable.ic_music_population_24dp));
        tabs.add(new TabItem("2", getString(R.string.tab_most_view), R.drawable.ic_most_music_24dp));
        tabs.add(new TabItem("3", getString(R.string.tab_request), R.drawable.ic_request_24dp));
        tabs.add(new TabItem("4", getString(R.string.tab_download), R.drawable.ic_downloading_24dp));
        TabPagerAdapter viewPagerAdapter = new TabPagerAdapter(fragmentManager, tabs);
        // A limit equal to the tab count (5) keeps every page alive once it is created, so moving
        // between tabs does not rebuild or reload their fragments.
        viewPager.setOffscreenPageLimit(tabs.size());
        viewPager.setAdapter(viewPagerAdapter);
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, so the icons are
        // set only after it runs.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout.setupWithViewPager(viewPager);
        // getTabAt(0) to getTabAt(4) expect exactly five tabs; changing the size of tabs requires
        // matching changes here and in the tint lines below.
        tabLayout.getTabAt(0).setIcon(tabs.get(0).getIcon());
        tabLayout.getTabAt(1).setIcon(tabs.get(1).getIcon());
        tabLayout.getTabAt(2).setIcon(tabs.get(2).getIcon());
        tabLayout.getTabAt(3).setIcon(tabs.get(3).getIcon());
        tabLayout.getTabAt(4).setIcon(tabs.get(4).getIcon());

        // Set icon to tab at position 0 to be colored by default when select 1st item
        tabLayout.getTabAt(0).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        // Tabs 1 to 4 start in the unselected color; from then on, the listener below swaps the
        // colors as the selection moves, so only the selected tab shows colorPrimary.
        tabLayout.getTabAt(1).getIcon().setColorFilter(getResources().getColor(R.color.gplus_color_3), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).getIcon().setColorFilter(getResources().getColor(R.color.gplus_color_3), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(3).getIcon().setColorFilter(getResources().getColor(R.color.gplus_color_3), PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(4).getIcon().setColorFilter(getResources().getColor(R.color.gplus_color_3), PorterDuff.Mode.SRC_IN);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // SRC_IN keeps the icon's shape but paints it entirely in the one resource color.
                tabLayout.getTabAt(tab.getPosition()).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tabLayout.getTabAt(tab.getPosition()).getIcon().setColorFilter(getResources().getColor(R.color.gplus_color_3), PorterDuff.Mode.SRC_IN);
            }
        });

        applyTabFont(tabLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        setHasOptionsMenu(true);

        context = getActivity();
        // The child fragment manager makes the tab pages belong to this fragment, so they follow
        // its lifecycle.
        fragmentManager = getChildFragmentManager();
        // The page listener fires only when the page changes, so the title of the first page is
        // set here.
        setTitle(getString(R.string.tab_new));
        setupViews();
        return rootView;
    }


    /**
     * Count and titles come straight from the shared tabs list, and getItem creates each page's
     * fragment when the pager needs it.
     */
    private final class TabPagerAdapter extends FragmentPagerAdapter {
        private List<TabItem> tabs;

        public TabPagerAdapter(FragmentManager fm, List<TabItem> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return this.tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }

        @Override
        public Fragment getItem(int position) {
            // For a type outside 0 to 4, no case matches and getItem returns null.
            Fragment fragment = null;
            String tabType = "";
            switch (tabs.get(position).getType()) {
                case 0:
                    tabType = "";
                    // Type 0 passes an empty tab type; types 1 to 3 pass "popular", "view" and
                    // "request", and type 4 shows the downloads list instead.
                    fragment = AllSongsFragment.newInstance(tabType);
                    break;
                case 1:
                    tabType = "popular";
                    fragment = AllSongsFragment.newInstance(tabType);
                    break;
                case 2:
                    tabType = "view";
                    fragment = AllSongsFragment.newInstance(tabType);
                    break;
                case 3:
                    tabType = "request";
                    fragment = AllSongsFragment.newInstance(tabType);
                    break;
                case 4:
                    fragment = DownloadsFragment.newInstance();
                    break;
            }

            return fragment;
        }
    }
}
