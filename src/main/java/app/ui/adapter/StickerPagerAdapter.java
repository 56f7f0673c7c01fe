/*
 * Backs a pager of built-in sticker packs. The pack names give the page count, order and titles,
 * and an array caches one fragment per position.
 */
package app.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.sticker.ui.StickerPackFragment;

/**
 * One StickerPackFragment page per built-in pack name; each page is built once and kept, so
 * getItem(i) always returns the fragment the pager shows.
 */
public class StickerPagerAdapter extends FragmentPagerAdapter {

    private final StickerPackFragment.StickerPackListener listener;
    private final String[] stickerPacks;
    /**
     * Has the same length as stickerPacks; a slot stays null until that page is first requested.
     */
    private final StickerPackFragment[] pages;

    public StickerPagerAdapter(FragmentManager fm, StickerPackFragment.StickerPackListener listener, String[] stickerPacks) {
        super(fm);
        this.listener = listener;
        this.stickerPacks = stickerPacks;
        this.pages = new StickerPackFragment[stickerPacks.length];
    }

    @Override
    public Fragment getItem(int position) {
        // Creation is lazy, so each position gets one fragment and one setListener call however
        // often getItem is called.
        if (pages[position] == null) {
            pages[position] = StickerPackFragment.newInstance(stickerPacks[position]);
            pages[position].setListener(listener);
        }
        return pages[position];
    }

    @Override
    public int getCount() {
        return stickerPacks.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return stickerPacks[position];
    }
}
