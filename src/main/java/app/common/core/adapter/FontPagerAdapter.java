/*
 * Feeds a font pack pager: the array of pack folder names sets the page count, order and titles,
 * and each page is a FontPackFragment for one folder, wired to the shared listener.
 */
package app.common.core.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.sticker.ui.FontPackFragment;

/**
 * One FontPackFragment page per font pack folder under "fonts"; the folder name is the tab title.
 */
public class FontPagerAdapter extends FragmentPagerAdapter {
    private final FontPackFragment.FontPackListener listener;
    private final String[] fontPacks;

    public FontPagerAdapter(FragmentManager fm, FontPackFragment.FontPackListener listener, String[] fontPacks) {
        super(fm);
        this.listener = listener;
        this.fontPacks = fontPacks;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment on each call; FragmentPagerAdapter asks only for positions it does
        // not already hold, and the listener is set before the fragment is handed over.
        FontPackFragment fragment = FontPackFragment.newInstance(fontPacks[position]);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public int getCount() {
        return fontPacks.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fontPacks[position];
    }
}
