/*
 * FragmentPagerAdapter asks getItem for a page only when its fragment manager holds none for that
 * position, so getItem makes a fresh fragment each time. The pages shown are the first count
 * positions. registeredFragments follows instantiateItem and destroyItem, so getRegisteredFragment
 * returns the page attached at a position now, or null when there is none.
 */
package com.zalrebex.zangi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zalrebex.zangi.screens.contacts.ContactsHelper;
import com.zalrebex.zangi.screens.recent.ScreenFragment;
import com.zalrebex.zangi.screens.settings.more.settings.SettingsFragment;
import com.zalrebex.zangi.screens.sms.SmsListFragment;

/**
 * The home screen's pages: 0 messages, 1 recent, 2 contacts, 3 settings. The fragments that the
 * pager holds now can be had by position.
 */
public class TabsAdapter extends FragmentPagerAdapter {

    private final int count;
    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public TabsAdapter(FragmentManager fragmentManager, int count) {
        super(fragmentManager);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new SmsListFragment();
            case 1:
                return new ScreenFragment();
            case 2:
                return new ContactsHelper();
            default:
                // Position 3 and any higher one give the settings page.
                return new SettingsFragment();
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // The fragment returned here may be one the manager kept rather than a new one from
        // getItem, so the returned one is recorded.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Forgotten before the page is torn down, so lookups don't return it.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
