/*
 * Shows the user's sticker packs in a reorderable list and offers to restore purchased packs that
 * are missing from it. onCreate fills the shared pack list from the sticker service, binds an
 * adapter to it and starts an async request for purchased pack ids. The result of that request
 * decides whether the restore controls or a no-stickers note are shown. Restore queues downloads,
 * and a broadcast receiver registered in onResume rebuilds the list as downloads finish,
 * re-checking purchases once the queue is empty. onPause writes the row order back to the service,
 * broadcasts a refresh and unregisters the receiver.
 */
package com.zalrebex.zangi.extended.dragndrop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.ImageUtils;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.impl.StickerWebService;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.bibimessenger.bibi.R;

import java.util.ArrayList;
import java.util.List;

public class DragNDropListActivity extends AppModeNotifierActivity {

    private DragNDropAdapter dragNDropAdapter;
    /**
     * One list object lasts for the activity's lifetime. updateStickersList refills it in place
     * and each new adapter wraps this same object, so the reorders made by the adapter are what
     * onPause saves.
     */
    private List<StickerPack> bucketsList;
    private BroadcastReceiver updateDragNDropList;
    private RelativeLayout restorePurchase;
    private RelativeLayout restorePurchaseGoneList;
    private ImageView firstLineId;
    private ImageView firstLineIdGoneList;
    private ImageView secondLineId;
    private ImageView secondLineIdGoneList;
    private LinearLayout progressLayout;
    private List<Integer> purchasedBucketList;
    /**
     * Purchased ids that have no listed pack. It stays null until the purchase request completes.
     */
    private List<Integer> notYetDownloadedBucketList;
    private android.widget.ListView listView;
    private LinearLayout infoTextView;

    private View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            restoreClickHandler(v);
        }
    };

    /**
     * The adapter only reorders the backing list, so the views are redrawn here.
     */
    private DropListener mDropListener = new DropListener() {
        public void onDrop(int from, int to) {
            dragNDropAdapter.onDrop(from, to);
            listView.invalidateViews();
        }
    };

    private RemoveListener mRemoveListener = new RemoveListener() {
    };

    /**
     * onStopDrag uses the drawable saved by onStartDrag, so a stop must follow a start. The row is
     * hidden during the drag and its background faded to alpha 200, then it is shown again at full
     * alpha.
     */
    private DragListener mDragListener = new DragListener() {

        int backgroundColor = 0x00000000;
        int defaultBackgroundColor;
        Drawable background;

        @Override
        public void onStartDrag(View view) {
            view.setVisibility(View.INVISIBLE);
            background = view.getBackground();
            background.setAlpha(200);
            defaultBackgroundColor = view.getDrawingCacheBackgroundColor();
            backgroundColor = Color.argb(220, Color.red(defaultBackgroundColor), Color.green(defaultBackgroundColor), Color.blue(defaultBackgroundColor));
            // setBackground exists only from Jelly Bean on, so older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(background);
            } else {
                view.setBackground(background);
            }
        }

        @Override
        public void onStopDrag(View view) {
            view.setVisibility(View.VISIBLE);
            background.setAlpha(255);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(background);
            } else {
                view.setBackground(background);
            }
        }

        @Override
        public void onDrag(int from, int to, ListView view) {
        }
    };

    @Override
    protected StickerService getZangiStickerService() {
        return NotificationEngine.getInstance().getStickerService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dragndroplistview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_stickers_settings);

        // The layout's list uses the Android list id. The drag listeners below are attached only
        // if the list is a DragNDropListView.
        listView = (ListView) findViewById(android.R.id.list);
        // Inflated on its own, so its restore controls are separate views from the same-id views
        // in the main layout.
        LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_layout, null);

        infoTextView = (LinearLayout) findViewById(R.id.info_text_view);

        firstLineId = (ImageView) footer.findViewById(R.id.first_line_id);
        secondLineId = (ImageView) footer.findViewById(R.id.second_line_id);
        restorePurchase = (RelativeLayout) footer.findViewById(R.id.restore_purchase);

        // These lookups search the activity layout, not the footer, so they find the second copy
        // of the restore controls.
        firstLineIdGoneList = (ImageView) findViewById(R.id.first_line_id);
        secondLineIdGoneList = (ImageView) findViewById(R.id.second_line_id);
        restorePurchaseGoneList = (RelativeLayout) findViewById(R.id.restore_purchase);

        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);

        bucketsList = new ArrayList<>();
        // Runs before getPurchasedStickersList, so the listed ids exist when the purchased ids are
        // compared with them.
        updateStickersList();

        // Before KitKat, a ListView accepts footers only before an adapter is set, and
        // updateStickersList has already set one. So the footer is attached only from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            listView.addFooterView(footer, null, false);
        } else {
            firstLineId.setVisibility(View.VISIBLE);
            secondLineId.setVisibility(View.VISIBLE);
            restorePurchase.setVisibility(View.VISIBLE);
        }

        if (listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(mDropListener);
            ((DragNDropListView) listView).setRemoveListener(mRemoveListener);
            ((DragNDropListView) listView).setDragListener(mDragListener);
        }

        getPurchasedStickersList();

        // Both copies share one handler, which disables the view that was actually tapped.
        restorePurchase.setOnClickListener(restoreClickListener);
        restorePurchaseGoneList.setOnClickListener(restoreClickListener);
    }

    /**
     * Restores purchased packs that are not in the list. It expects notYetDownloadedBucketList to
     * be filled by getPurchasedStickersList. The clicked button stays disabled and progress stays
     * visible until the download broadcast hides them; showRestorePurchased enables it again.
     */
    private void restoreClickHandler(View v) {
        progressLayout.setVisibility(View.VISIBLE);
        v.setEnabled(false);
        // The label lets an id that is already in the download queue skip to the next id, so
        // tapping again doesn't queue it twice.
        packs:
        for (int i = 0; i < notYetDownloadedBucketList.size(); i++) {

            int id = notYetDownloadedBucketList.get(i);
            for (int j = 0; j < getZangiStickerService().getDownloadQueue().size(); j++) {
                if (getZangiStickerService().getDownloadQueue().get(j).getGroupId() == id) {
                    continue packs;
                }
            }
            // An existing record for the id is updated and saved; otherwise a new one is added.
            // Either way it is marked purchased, active, not featured and not downloaded. Its key
            // is the id as text, and its name joins the id, the density folder and the id again.
            // For id 4010 the key is "4010".
            StickerPack bucket = getZangiStickerService().getStickerById(id);
            if (bucket != null) {
                bucket.setDownloaded(false);
                bucket.setPurchased(true);
                bucket.setFeatured(false);
                bucket.setId(id);
                bucket.setActive(true);
                bucket.setKey(id + "");
                bucket.setNameJson(id + ImageUtils.getDensityFolder(ZangiMainApplication.getContext()) + id);
                getZangiStickerService().saveSticker(bucket);
            } else {
                bucket = new StickerPack();
                bucket.setDownloaded(false);
                bucket.setPurchased(true);
                bucket.setFeatured(false);
                bucket.setId(id);
                bucket.setActive(true);
                bucket.setKey(id + "");
                bucket.setNameJson(id + ImageUtils.getDensityFolder(ZangiMainApplication.getContext()) + id);
                getZangiStickerService().addSticker(bucket);
            }
            // Downloads the archive named after the id, for example "4010.zip", from a folder
            // named by the id plus the device's density folder, and passes this activity along
            // with the request.
            getZangiStickerService().downloadStickerPack("android/", "bb-sticker-packages", notYetDownloadedBucketList.get(i) + ImageUtils.getDensityFolder(ZangiMainApplication.getContext()), notYetDownloadedBucketList.get(i) + ".zip", "", notYetDownloadedBucketList.get(i), this, null);
        }
    }

    /**
     * Registered from onResume and unregistered in onPause, so it listens only while the screen is
     * in front.
     */
    private void initBroadcastListener() {
        updateDragNDropList = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts that carry the update flag set to true are handled.
                if (intent.getBooleanExtra(AppConstants.updateViewAfterDownloadAction, false)) {
                    // While downloads remain, only the list is rebuilt. Once the queue is empty,
                    // the progress and footer restore controls are hidden as well and purchases
                    // are checked again, which shows restore again if any purchased pack is still
                    // missing.
                    if (getZangiStickerService().getDownloadQueue().size() > 0) {
                        updateStickersList();
                    } else {
                        updateStickersList();
                        progressLayout.setVisibility(View.GONE);
                        firstLineId.setVisibility(View.GONE);
                        secondLineId.setVisibility(View.GONE);
                        restorePurchase.setVisibility(View.GONE);
                        getPurchasedStickersList();
                    }
                }
            }
        };
        registerReceiver(updateDragNDropList, new IntentFilter(AppConstants.stickerBucketIsReadyAction));
    }

    /**
     * Rebuilds the shown list from the service. Null entries, disabled packs and packs without a
     * name are skipped.
     */
    private void updateStickersList() {
        List<StickerPack> realList = getZangiStickerService().getStickers();
        bucketsList.clear();

        for (int i = 0; i < realList.size(); i++) {
            if (realList.get(i) != null) {
                if (realList.get(i).isEnabled() && realList.get(i).getNameJson() != null) {
                    bucketsList.add(realList.get(i));
                }
            }
        }
        // A fresh adapter is bound on each rebuild. mDropListener reaches it through this field,
        // so drops go to the current adapter.
        dragNDropAdapter = new DragNDropAdapter(this, bucketsList);
        listView.setAdapter(dragNDropAdapter);
    }

    /**
     * The web call runs on the app's task executor. onPostExecute then runs on the main thread,
     * where it compares the purchased ids with bucketsList.
     */
    private void getPurchasedStickersList() {
        new AsyncTask<Void, Void, ServiceResult<List<Integer>>>() {
            protected ServiceResult<List<Integer>> doInBackground(Void... unused) {
                ServiceResult<List<Integer>> response = StickerWebService.getInstance().getPurchasedBuckets(false);
                return response;
            }

            protected void onPostExecute(ServiceResult<List<Integer>> response) {
                super.onPostExecute(response);
                if (response != null && response.getBody() != null) {
                    purchasedBucketList = response.getBody();

                    // Starts as a copy of all purchased ids, and each id already listed is
                    // removed. Example: purchased [4010, 4011] with 4010 listed leaves [4011], so
                    // restore is offered.
                    notYetDownloadedBucketList = new ArrayList<>(purchasedBucketList);

                    if (purchasedBucketList != null) {
                        if (purchasedBucketList.size() > 0) {
                            for (int i = 0; i < bucketsList.size(); i++) {
                                if (purchasedBucketList.contains(bucketsList.get(i).getId())) {
                                    // The id is boxed so that List.remove(Object) is called.
                                    // remove(int) would treat the id as an index.
                                    notYetDownloadedBucketList.remove(new Integer(bucketsList.get(i).getId()));
                                }
                            }
                            if (notYetDownloadedBucketList.size() > 0) {
                                showRestorePurchased();
                            } else {
                                firstLineIdGoneList.setVisibility(View.GONE);
                                secondLineIdGoneList.setVisibility(View.GONE);
                                restorePurchaseGoneList.setVisibility(View.GONE);
                            }
                        } else {
                            // When there are no purchases at all, the no-stickers note appears
                            // only if the list is also empty.
                            if (bucketsList == null) {
                                showNoStickersPurchased();
                            } else {
                                if (bucketsList.size() == 0) {
                                    showNoStickersPurchased();
                                }
                            }
                        }
                    }
                }
            }

        }.executeOnExecutor(ZangiApplication.getMainTaskExecutor());
    }

    /**
     * Hides only the footer copy of the restore controls and shows the info text.
     */
    private void showNoStickersPurchased() {
        firstLineId.setVisibility(View.GONE);
        secondLineId.setVisibility(View.GONE);
        restorePurchase.setVisibility(View.GONE);
        infoTextView.setVisibility(View.VISIBLE);
    }

    /**
     * The in-layout copy is shown when the list view reports no items. From KitKat the footer copy
     * is then shown; before KitKat the in-layout copy is always shown. The info text is hidden
     * either way. Both copies are enabled again, as a restore disables the one tapped.
     */
    private void showRestorePurchased() {
        restorePurchase.setEnabled(true);
        restorePurchaseGoneList.setEnabled(true);
        if (listView.getCount() == 0) {
            firstLineIdGoneList.setVisibility(View.VISIBLE);
            secondLineIdGoneList.setVisibility(View.VISIBLE);
            restorePurchaseGoneList.setVisibility(View.VISIBLE);
        } else {
            firstLineIdGoneList.setVisibility(View.GONE);
            secondLineIdGoneList.setVisibility(View.GONE);
            restorePurchaseGoneList.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            firstLineId.setVisibility(View.VISIBLE);
            secondLineId.setVisibility(View.VISIBLE);
            restorePurchase.setVisibility(View.VISIBLE);
        } else {
            firstLineIdGoneList.setVisibility(View.VISIBLE);
            secondLineIdGoneList.setVisibility(View.VISIBLE);
            restorePurchaseGoneList.setVisibility(View.VISIBLE);
        }
        infoTextView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initBroadcastListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each listed pack is given its row position as its sort position.
        for (int i = 0; i < bucketsList.size(); i++) {
            getZangiStickerService().moveSticker(bucketsList.get(i).getId(), i);
        }
        // Sends the same action and flag that the receiver listens for, so receivers of this
        // action refresh. The receiver is unregistered only after the send.
        Intent intent = new Intent(AppConstants.stickerBucketIsReadyAction);
        intent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
        ZangiApplication.getContext().sendBroadcast(intent);

        // Matches the registration made in each onResume.
        unregisterReceiver(updateDragNDropList);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The up arrow finishes the activity, which runs onPause and so saves the order.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
