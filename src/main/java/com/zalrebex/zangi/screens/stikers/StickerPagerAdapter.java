package com.zalrebex.zangi.screens.stikers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.http.Category;
import com.bibimessenger.bibi.R;

import java.util.ArrayList;

/**
 * The pages of the sticker store, one per category: the recent stickers for category id -1, else
 * the packs of the category in the selected country. It keeps the tab host and the pager on the
 * same page and marks the selected tab's title.
 */
public class StickerPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    public ArrayList<Category> categories;

    private int countryId;
    private final Activity activity;
    private final TabHost tabHost;
    private final ViewPager viewPager;

    /** The tab host shows no content of its own: the pager shows the pages. */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context context;

        DummyTabFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public StickerPagerAdapter(FragmentManager fm, ArrayList<Category> categories, int countryId, Activity activity, TabHost tabHost, ViewPager viewPager) {
        super(fm);
        this.categories = categories;
        this.countryId = countryId;
        this.activity = activity;
        this.tabHost = tabHost;
        this.viewPager = viewPager;
        viewPager.setOnPageChangeListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // The pages come from getItem, so the class and arguments are not kept.
        tabSpec.setContent(new DummyTabFactory(activity));
        tabHost.addTab(tabSpec);
        notifyDataSetChanged();
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    @Override
    public Fragment getItem(int position) {
        Category category = categories.get(position);
        if (category.getPackage_category_id() == -1) {
            return new RecentStickersFragment();
        }
        StickersListFragment fragment = new StickersListFragment();
        Bundle args = new Bundle();
        args.putInt("SELECTION_TAB_COUNTRY_ID", countryId);
        args.putInt("SELECTION_TAB_CATEGOTY_ID", category.getPackage_category_id());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    /** Every page is built again on a change, so a new country reloads the lists. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void onTabChanged(String tabId) {
        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);
        markSelectedTab(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void markSelectedTab(int position) {
        TabWidget widget = tabHost.getTabWidget();
        for (int i = 0; i < widget.getChildCount(); i++) {
            TextView text = (TextView) widget.getChildAt(i).findViewById(R.id.indicator_text);
            if (text != null) {
                text.setTextColor(activity.getResources().getColor(i == position ? R.color.app_main_color : R.color.color_text_dark));
            }
        }
    }
}
