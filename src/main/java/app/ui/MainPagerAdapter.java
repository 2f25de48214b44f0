/*
 * Supplies the four pages of a view pager. getItem builds a new fragment for each position from 0
 * to 3, and the state-saving base adapter decides when to call it, since it may restore fragments
 * it already holds. instantiateItem records whatever fragment the base hands back under its
 * position in fragmentCache, and destroyItem drops that entry before the base tears the page down.
 */
package app.ui;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Keys are page positions; the initial capacity of 4 matches getCount.
     */
    private SparseArray<Fragment> fragmentCache = new SparseArray<>(4);

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    // forgets the cached fragment of this position
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentCache.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 3 fall through to null; getCount keeps the pager from asking for
        // them.
        switch (position) {
            case 0:
                return new StaticLayoutFragment();
            case 1:
                return new PlaceholderFragment();
            case 2:
                return new BlankFragment();
            case 3:
                return new ProOfferFragment();
            default:
                break;
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base may return a restored fragment instead of calling getItem, so the cache stores
        // this returned instance.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentCache.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of cases handled in getItem.
        return 4;
    }
}
