// Stand-in for the wearable view library's FragmentGridPagerAdapter, which no registry here serves.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages that are fragments. A fragment is added the first time its page shows, detached when the
 * page is left and attached again when it comes back, so one instance may serve several columns.
 */
public abstract class FragmentGridPagerAdapter extends GridPagerAdapter {

    private final FragmentManager fragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int col);

    @Override
    public Object instantiateItem(ViewGroup container, int row, int col) {
        // Calls getFragment on every instantiation, whereas the library's adapter first looks for
        // a fragment it has already added under a tag.
        Fragment fragment = getFragment(row, col);
        if (fragment.isDetached()) {
            fragmentManager.beginTransaction().attach(fragment).commit();
        } else {
            fragmentManager.beginTransaction().add(container.getId(), fragment).commit();
        }
        // The pager expects the page in place before it moves on.
        fragmentManager.executePendingTransactions();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int row, int col, Object object) {
        fragmentManager.beginTransaction().detach((Fragment) object).commit();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
