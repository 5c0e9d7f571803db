/*
 * Runs the sticker store screen: a rotating banner strip above a tab bar of sticker categories,
 * plus a country submenu in the options menu. onCreate seeds the categories with a recent-stickers
 * entry and requests store metadata from the HTTP service; the response fills categories, banners
 * and countries and rebuilds the tabs and pager. Banners not yet on disk are downloaded, and a
 * broadcast receiver adds each one to the flipper when its download completes. Swipes flip
 * banners, a tap opens the market screen for the shown banner's pack, and picking a country stores
 * its id and hands it to the pager adapter.
 */
package com.zalrebex.zangi.screens.stikers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.ImageUtils;
import com.zalrebex.zangi.core.model.http.Banner;
import com.zalrebex.zangi.core.model.http.Category;
import com.zalrebex.zangi.core.model.http.Country;
import com.zalrebex.zangi.core.model.http.Metas;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.services.impl.RequestResponse;
import com.zalrebex.zangi.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.DisplayUtils;
import com.bibimessenger.bibi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StickersTabActivity extends AppModeNotifierActivity {

    /**
     * Pixel distance and pixels-per-second speed that a fling must exceed along x to change
     * banner; see onFling.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Fed by the flipper's touch listener in onCreate; SwipeGestureListener handles taps and
     * flings on banners.
     */
    private final GestureDetector mDetector = new GestureDetector(new SwipeGestureListener());
    private BroadcastReceiver mIncomingSmsListener;
    private StickerPagerAdapter mAppSectionsPagerAdapter;
    private ViewPager mViewPager;
    private TabHost mStickerTabHost;
    private TabWidget mStickerTabWidget;
    private LinearLayout mProgressLayout;
    private ViewFlipper mViewFlipper;
    private Menu mStickersMenu;

    /**
     * Index 0 is the recent-stickers entry added in onCreate, server categories follow it, and tab
     * i shows category i.
     */
    private ArrayList<Category> categories = new ArrayList<Category>();
    private ArrayList<Banner> mBannersList = new ArrayList<>();
    private BroadcastReceiver mBanersDownloadeListener;

    /**
     * Current country choice; updateViewByCountry appends a country with this id and name, and
     * buildStickerCountryesSubMenu may replace both.
     */
    private String selectedCountry = "WORLD WIDE";
    private int selectedCountryId = 0;

    private Metas metas;

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stickers_tab_activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View v = findViewById(R.id.toolbar_shadow);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.stickers_store_text);

        mViewPager = (ViewPager) this.findViewById(R.id.pager);
        mStickerTabHost = (TabHost) findViewById(R.id.tabhost);
        mStickerTabWidget = (TabWidget) findViewById(android.R.id.tabs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mStickerTabWidget.setElevation(DisplayUtils.dpToPx(3));
        }
        mProgressLayout = (LinearLayout) findViewById(R.id.progress_layout);

        mViewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);

        // Every touch on the flipper goes to mDetector and is consumed by returning true.
        mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDetector.onTouchEvent(event);
                return true;
            }
        });
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.left_in));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.left_out));
        mViewFlipper.setAutoStart(true);
        // Banners also advance on their own every 4000 ms, besides swipes.
        mViewFlipper.setFlipInterval(4000);
        mViewFlipper.startFlipping();


        // Id -1 marks the recent-stickers category, which stays first.
        categories.add(new Category(-1, getString(R.string.all_recent)));

        // setUpTabHost replaces this adapter with a new one once metadata arrives.
        mAppSectionsPagerAdapter = new StickerPagerAdapter(getSupportFragmentManager(), categories,
                selectedCountryId, StickersTabActivity.this, mStickerTabHost, mViewPager);

        updateViewByCountry();
    }

    private void updateViewByCountry() {
        // The request is asynchronous; metas stays null until onResponse runs, which
        // onCreateOptionsMenu checks for.
        HTTPServices.INSTANCE.requestStickersMetas(new Callback<RequestResponse<Metas>>() {
            @Override
            public void onResponse(Call<RequestResponse<Metas>> call, Response<RequestResponse<Metas>> response) {
                // A failed status, missing body, error flag or missing result leaves the progress
                // view showing and changes nothing.
                if (!response.isSuccessful() || response.body() == null || response.body().getError() || response.body().getResult() == null)
                    return;

                metas = response.body().getResult();
                // Adds a country with the current id and name, 0 and "WORLD WIDE" by default, so
                // the submenu always lists that choice.
                metas.getCountries().add(new Country(selectedCountryId, "", selectedCountry));
                buildStickerCountryesSubMenu(metas.getCountries());

                mProgressLayout.setVisibility(View.GONE);
                mStickerTabHost.setVisibility(View.VISIBLE);
                // Has no effect if the options menu has not been created yet (it then builds the
                // country submenu itself).
                enableDisableMenu(true);
                // Server categories go after the recent entry at index 0.
                categories.addAll(metas.getCategories());
                mBannersList.clear();
                mBannersList.addAll(metas.getBanners());
                // mBannersList, filled just above, is what loadBaners compares its child count
                // against and what the tap handler searches.
                loadBaners(metas.getBanners());
                // setUpTabHost builds a new adapter from categories, so the tabs exist before that
                // adapter is attached to the pager below.
                setUpTabHost();
                mAppSectionsPagerAdapter.categories = categories;
                mViewPager.setAdapter(mAppSectionsPagerAdapter);
                mAppSectionsPagerAdapter.notifyDataSetChanged();
                mStickerTabHost.setCurrentTab(0);
            }

            @Override
            public void onFailure(Call<RequestResponse<Metas>> call, Throwable t) {
                // UI work is skipped once the activity is closing.
                if (!isFinishing()) {
                    mProgressLayout.setVisibility(View.GONE);
                    showAlertWithMessage(R.string.not_connected_system_error);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the stored share-complete flag to false whenever it is found true.
        if (NotificationEngine.getInstance().getConfigurationService().getBoolean(AppConstants.facebookShareCompleteForStickerKey, false)) {
            NotificationEngine.getInstance().getConfigurationService().putBoolean(AppConstants.facebookShareCompleteForStickerKey, false, true);
        }
        // Registers both receivers on each resume; onPause unregisters the same two, so the calls
        // stay paired.
        initBroadcastReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBanersDownloadeListener);
        unregisterReceiver(mIncomingSmsListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.stickers_tab_activity, menu);
        mStickersMenu = menu;
        // If metadata arrived before the menu existed, the country submenu is built here;
        // otherwise the response handler builds it.
        if (metas != null) {
            buildStickerCountryesSubMenu(metas.getCountries());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes this screen; super is still called for every item.
                finish();
                break;
            case R.id.settings_button:
                Intent intent = new Intent(this, DragNDropListActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the decoded image in a full-size RelativeLayout whose view id is bucketId cast to int,
     * which onSingleTapUp reads back as a package code. decodeFile returns null if the file cannot
     * be decoded, leaving the image empty.
     */
    private View createView(String path, long bucketId) {
        ImageView imageView = new ImageView(this);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setId((int) bucketId);
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap myBitmap = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(myBitmap);
        imageView.setLayoutParams(lp);
        relativeLayout.addView(imageView);
        return relativeLayout;
    }

    /**
     * Drops every tab indicator and the adapter reference; setUpTabHost creates the adapter again
     * right after calling this.
     */
    private void cleanTabHost() {
        mStickerTabWidget.removeAllViews();
        mAppSectionsPagerAdapter = null;
    }

    private void setUpTabHost() {
        cleanTabHost();
        // TabHost.setup() has to run before tabs are added when the host is not inside a
        // TabActivity.
        mStickerTabHost.setup();
        mAppSectionsPagerAdapter = new StickerPagerAdapter(getSupportFragmentManager(), categories,
                selectedCountryId, StickersTabActivity.this, mStickerTabHost, mViewPager);
        for (int i = 0; i < categories.size(); i++) {
            // Tab tags are the index as text ("0", "1", ...), which the change listener below
            // hands to the adapter.
            TabHost.TabSpec tabSpec = mStickerTabHost.newTabSpec("" + i);

            RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.tab_indikator_sticker_view, null);
            TextView txt = (TextView) view.findViewById(R.id.indicator_text);
            // Only the first tab, the recent one, starts in the app's main color, matching
            // setCurrentTab(0) below.
            if (i == 0) {
                txt.setText(categories.get(i).getName());
                txt.setTextColor(getApplicationContext().getResources().getColor(R.color.app_main_color));
            } else {
                txt.setText(categories.get(i).getName());
            }
            txt.setAllCaps(true);
            tabSpec.setIndicator(view);
            mAppSectionsPagerAdapter.addTab(tabSpec, mAppSectionsPagerAdapter.getItem(i).getClass(), null);
            // A host whose TabHost keeps the indicator itself stacks it over the others: it goes
            // in the widget, side by side with them, where a tap chooses its tab.
            if (view.getParent() != mStickerTabWidget) {
                mStickerTabHost.removeView(view);
                view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                mStickerTabWidget.addView(view);
            }
        }
        mStickerTabHost.setCurrentTab(0);
        mStickerTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                mAppSectionsPagerAdapter.onTabChanged(tabId);
            }
        });
    }

    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int packageCode;
            // With no banner view in the flipper the tap only falls through to the superclass.
            if (mViewFlipper.getCurrentView() != null) {
                packageCode = mViewFlipper.getCurrentView().getId();
                // Stores the tapped banner's package code, taken from the view id set in
                // createView, and its pack's id and location, for the market screen to open.
                NotificationEngine.getInstance().getConfigurationService().putInt(AppConstants.stickersGroupIdKey, mViewFlipper.getCurrentView().getId());
                // If several banners share the code, the last match's values remain stored; if
                // none matches, only the group id is written before the market screen opens.
                for (Banner banner : mBannersList) {
                    if (banner.getPackage_code() == packageCode) {
                        NotificationEngine.getInstance().getConfigurationService().putInt(AppConstants.stickersPackageIdKey, banner.getPackage_id());
                        // Keeps only the first segment of the prefix plus a slash: "abc/def/" is
                        // stored as "abc/".
                        NotificationEngine.getInstance().getConfigurationService().putString(AppConstants.stickersPrefixKey, banner.getConfig().getAndroid().getS3().getPrefix().split("/")[0] + "/");
                        NotificationEngine.getInstance().getConfigurationService().putString(AppConstants.stickersBucketFolderKey, banner.getConfig().getAndroid().getS3().getBucket());
                    }
                }
                Intent intent = new Intent(StickersTabActivity.this, StickerMarketActivity.class);
                startActivity(intent);
            }
            // SimpleOnGestureListener returns false here, so the tap is not reported as consumed.
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Example: down at x=400, up at x=250 with velocityX -800 gives a 150 px move over 120
            // and speed 800 over 200, so showNext runs; a 100 px move or a speed of 150 fails both
            // branches and returns false.
            try {
                // right to left swipe
                if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Animations are set again on each fling because the opposite swipe swaps them
                    // to right_in and right_out, and automatic flipping uses whichever pair was
                    // set last.
                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
                            StickersTabActivity.this, R.anim.left_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                            StickersTabActivity.this, R.anim.left_out));
                    mViewFlipper.showNext();
                    return true;
                }
                // left to right swipe
                else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
                            StickersTabActivity.this, R.anim.right_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                            StickersTabActivity.this, R.anim.right_out));
                    mViewFlipper.showPrevious();
                    return true;
                }
            } catch (Exception e) {
                // Any exception is printed and the fling is reported as not handled.
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Shows a non-cancelable dialog with the given string resource and an OK button that only
     * closes it; the full-width layout is applied after show().
     */
    protected void showAlertWithMessage(int message) {
        AlertDialog.Builder alertDialog = DialogUtils.createAlertDialogBuilder(this);
        alertDialog.setTitle(R.string.titel_zangi);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        String ok = getString(R.string.ok);
        alertDialog.setPositiveButton(ok.toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog alertDlg = alertDialog.create();
        alertDlg.show();
        alertDlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.styleDialog(alertDlg);
    }

    private void loadBaners(List<Banner> banersList) {
        // Skips the rebuild when the flipper already holds as many views as mBannersList has
        // banners; otherwise it clears the flipper and rebuilds it from banersList.
        if (mViewFlipper.getChildCount() == mBannersList.size()) {
            return;
        }

        if (mViewFlipper.getChildCount() > 0) {
            mViewFlipper.removeAllViews();
        }

        for (int j = 0; j < banersList.size(); j++) {
            // Banners already on disk are added at once; missing ones are requested here and added
            // later by mBanersDownloadeListener.
            File bannerFile = new File(getZangiStickerService().getBannerPath("" + banersList.get(j).getPackage_code()));
            if (bannerFile.exists()) {
                mViewFlipper.addView(createView(bannerFile.getAbsolutePath(), banersList.get(j).getPackage_code()));
            } else {
                // Uses the same prefix rule as onSingleTapUp; the folder is the package code plus
                // "/baners" and the suffix from ImageUtils.getScreenFolderSuffix, and the file
                // name "baner.png" is the one the download receiver filters on.
                getZangiStickerService().downloadSticker(
                        banersList.get(j).getConfig().getAndroid().getS3().getPrefix().split("/")[0] + "/",
                        banersList.get(j).getConfig().getAndroid().getS3().getBucket(),
                        banersList.get(j).getPackage_code() + "/baners" + ImageUtils.getScreenFolderSuffix(ZangiMainApplication.getContext()), "baner.png", "");
            }
        }


    }

    private void initBroadcastReceiver() {
        mBanersDownloadeListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handles only completed downloads named "baner.png" that carry both a path and a
                // bucket id parsable as a long; anything else is ignored. The parsed id becomes
                // the view id that onSingleTapUp matches against package codes.
                if (intent.getBooleanExtra("download_complite", false)) {
                    if ("baner.png".equals(intent.getStringExtra("fileName"))) {
                        String filePath = intent.getStringExtra("file_path");
                        String bucketId = intent.getStringExtra("bucket_id");
                        if (filePath == null || bucketId == null) {
                            return;
                        }
                        long bannerId;
                        try {
                            bannerId = Long.parseLong(bucketId);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        mViewFlipper.addView(createView(filePath, bannerId));
                    }
                }
            }
        };
        registerReceiver(mBanersDownloadeListener, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));

        mIncomingSmsListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.bibimessenger.bibi.generic_sms_text");
                if (message != null) {
                    if (message.toLowerCase().contains("payment")) {
                    }
                }
            }
        };
        registerReceiver(mIncomingSmsListener, new IntentFilter("com.bibimessenger.bibi.generic_sms_receiver"));
    }

    /**
     * Removes every item in group 0, the group addCountriesSubMenu puts each country in; does
     * nothing until the menu exists and has visible items.
     */
    private void cleanCountriesSubMenu() {
        if (mStickersMenu != null && mStickersMenu.hasVisibleItems()) {
            MenuItem countriesItem = mStickersMenu.getItem(0);
            if (countriesItem != null) {
                SubMenu countriesSubMenu = countriesItem.getSubMenu();
                if (countriesSubMenu != null) {
                    countriesSubMenu.removeGroup(0);
                }
            }
        }
    }

    /**
     * Callers pass the loop position as id and the country id as order, so the click handler reads
     * the country id back from getOrder().
     */
    private void addCountriesSubMenu(int id, String name, int order, boolean isSelected) {
        // For names getNameByLocalization does not handle the result is empty, substring throws,
        // and the catch keeps the raw server name as the title.
        String localizedName = getNameByLocalization(name.toLowerCase());
        if (mStickersMenu != null && mStickersMenu.hasVisibleItems()) {
            MenuItem countriesItem = mStickersMenu.getItem(0);
            if (countriesItem != null) {
                SubMenu countriesSubMenu = countriesItem.getSubMenu();
                if (countriesSubMenu != null) {
                    String menuItemName = name;
                    String lowerCaseName = localizedName.toLowerCase();
                    try {
                        // Capitalizes only the first letter: "abc def" becomes "Abc def".
                        menuItemName = lowerCaseName.substring(0, 1).toUpperCase() + lowerCaseName.substring(1);
                    } catch (Exception e) {

                    }
                    MenuItem countryItem = countriesSubMenu.add(0, id, order, menuItemName);
                    countryItem.setCheckable(true);
                    if (isSelected) {
                        countryItem.setChecked(true);
                    }

                    countryItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            // Saves the picked country id to configuration and updates the
                            // existing pager adapter in place, without rebuilding the tabs.
                            menuItem.setChecked(true);
                            selectedCountryId = menuItem.getOrder();
                            selectedCountry = menuItem.getTitle().toString();

                            ZangiEngine.getInstance().getConfigurationService().putInt(AppConstants.stickerCountryCodeKey, selectedCountryId);
                            mAppSectionsPagerAdapter.setCountryId(selectedCountryId);
                            mAppSectionsPagerAdapter.notifyDataSetChanged();
                            return true;
                        }
                    });
                }
            }
        }
    }

    private void enableDisableMenu(boolean enabled) {
        // Does nothing until the menu exists and has visible items.
        if (mStickersMenu != null && mStickersMenu.hasVisibleItems()) {
            MenuItem countriesItem = mStickersMenu.getItem(0);
            if (countriesItem != null) {
                countriesItem.setEnabled(enabled);
            }
        }
    }

    /**
     * Works out the selected country, clears the old country items, then adds one checkable item
     * per country.
     */
    private void buildStickerCountryesSubMenu(List<Country> countries) {
        // Without a menu nothing is built; onCreateOptionsMenu builds it when the menu comes.
        if (mStickersMenu == null || countries == null) {
            return;
        }

        cleanCountriesSubMenu();

        // A stored country name matching a server country, ignoring case, replaces the current
        // selection; with several matches the last wins, and with none the previous selection
        // stays.
        String selectedCountryName = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_COUNTRY_NAME.com.bibimessenger.bibi.core.c.b", "");
        for (Country country : countries) {
            if (country.getCountry_name().toLowerCase().equals(selectedCountryName.toLowerCase())) {
                selectedCountry = country.getCountry_name();
                selectedCountryId = country.getCountry_id();
            }
        }

        int order = 0;
        for (Country country : countries) {
            // The selected country's id is written to configuration here too, so the stored code
            // follows each rebuild.
            if (country.getCountry_name().toLowerCase().equals(selectedCountry.toLowerCase())) {
                addCountriesSubMenu(order, country.getCountry_name(), country.getCountry_id(), true);
                ZangiEngine.getInstance().getConfigurationService().putInt(AppConstants.stickerCountryCodeKey, selectedCountryId);
            } else {
                addCountriesSubMenu(order, country.getCountry_name(), country.getCountry_id(), false);
            }
            order++;
        }

        SubMenu countriesSubMenu = mStickersMenu.getItem(0).getSubMenu();
        if (countriesSubMenu != null) {
            // Makes group 0 exclusive, so checking one country unchecks the others.
            countriesSubMenu.setGroupCheckable(0, true, true);
        }
    }

    /**
     * Maps three lower-case server names to localized strings; any other name returns "".
     */
    private String getNameByLocalization(String countryName) {
        String name = "";
        switch (countryName) {
            case "world wide": {
                name = getString(R.string.stickers_menu_language_worldwide);
                break;
            }
            case "armenia": {
                name = getString(R.string.stickers_menu_language_armenia);
                break;
            }
            case "russia": {
                name = getString(R.string.stickers_menu_language_russia);
                break;
            }
        }
        return name;
    }
}
