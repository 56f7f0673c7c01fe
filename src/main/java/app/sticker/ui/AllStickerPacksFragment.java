/*
 * Builds a tabbed pager of sticker packs, where each entry listed under the "stickers" asset
 * folder becomes both a tab and a page served by StickerPagerAdapter. The host activity comes from
 * newInstance or, failing that, from getActivity in onCreateView, and it must be set before
 * loadStickerPacks runs. Every page change writes that page's StickerPackFragment into the
 * activity's currentStickerPackFragment field.
 */
package app.sticker.ui;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.misaza.wemoji.R;
import com.misaza.wemoji.activity.PasteFaceNewActivity;

import app.ui.adapter.StickerPagerAdapter;

import java.io.IOException;

public class AllStickerPacksFragment extends Fragment {

    private PasteFaceNewActivity activity;

    public StickerPagerAdapter adapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private StickerPackFragment.StickerPackListener listener;

    /**
     * A failed or null asset listing becomes an empty array, so a missing folder gives no tabs and
     * an adapter with no pages rather than an exception.
     */
    private void loadStickerPacks() {
        AssetManager am = activity.getAssets();
        String[] stickerPacks;

        try {
            stickerPacks = am.list("stickers");
        } catch (IOException e) {
            stickerPacks = new String[0];
        }

        if (stickerPacks == null) {
            stickerPacks = new String[0];
        }

        for (String tabName : stickerPacks) {
            tabLayout.addTab(tabLayout.newTab().setText(tabName));
        }

        // The same array feeds the tabs and the adapter, so tab i and page i name the same pack.
        adapter = new StickerPagerAdapter(getFragmentManager(), listener, stickerPacks);
        viewPager.setAdapter(adapter);
        // Keeps one page on each side of the visible one alive.
        viewPager.setOffscreenPageLimit(1);

        // Moves the tab indicator as the pager is swiped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Stores the fragment for that page as the activity's current pack.
                activity.currentStickerPackFragment = (StickerPackFragment) adapter.getItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Adding the listener does not report the starting page, so page 0 is stored by hand here;
        // an empty pack list leaves the field untouched.
        if (adapter.getCount() > 0) {
            activity.currentStickerPackFragment = (StickerPackFragment) adapter.getItem(0);
        }

        // Exactly two tabs share the width in fixed mode; any other count, including zero or one,
        // scrolls.
        if (tabLayout.getTabCount() == 2) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
    }

    public static AllStickerPacksFragment newInstance(PasteFaceNewActivity activity, StickerPackFragment.StickerPackListener listener) {
        AllStickerPacksFragment f = new AllStickerPacksFragment();

        // On a freshly built fragment this field is always null, so the passed activity is always
        // stored.
        if (f.activity == null) {
            f.activity = activity;
        }

        f.listener = listener;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_sticker_pack, container, false);

        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.tabViewPager);

        tabLayout.setupWithViewPager(viewPager);

        // Covers a fragment re-created by the framework, where newInstance never ran and the field
        // is empty.
        if (activity == null) {
            activity = (PasteFaceNewActivity) getActivity();
        }

        loadStickerPacks();

        return view;
    }
}
