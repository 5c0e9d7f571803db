/*
 * Shows a preview of one sticker pack and lets the user download it. If the pack is already local
 * and not updating, its sets are shown as rows in a list. Otherwise a title, a download button
 * with progress, and a preview image are shown. The preview image is read from disk, or requested
 * and filled in later when a download broadcast arrives. Pressing the button checks the connection
 * and permission, asks the HTTP service for the pack's bucket config, then hands the zip download
 * to the download manager. A listener keyed by the zip's download id switches between the button
 * and the progress views on the UI executor.
 */
package com.zalrebex.zangi.screens.stikers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.adapter.StickersAdapter;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.ImageUtils;
import com.zalrebex.zangi.core.helpers.PermissionUtils;
import com.zalrebex.zangi.core.model.http.Sticker;
import com.zalrebex.zangi.core.model.sticker.StickerItem;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.model.sticker.StickerSet;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.services.impl.RequestResponse;
import com.zalrebex.zangi.core.services.impl.StickerPaths;
import com.zalrebex.zangi.core.services.transfer.download.DownloadListener;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.images.ImageLoader;
import com.zalrebex.zangi.utils.ViewUtils;
import com.zalrebex.zangi.utils.DisplayUtils;
import com.bibimessenger.bibi.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the adapter's delegate, so preview changes picked in the list pass through
 * onPreviewChanged to the outer listener.
 */
public class StickerPreviewFragment extends BaseScreenFragment implements StickersAdapter.Delegate {
    private int stickerId;
    private StickerPack stickerPack;
    private ListView stickersList;
    private ImageView previewImage;
    private BroadcastReceiver downloadReceiver;
    /**
     * Density folder segment added after the pack code when building the local path of
     * preview.jpg; the same segment is sent to the sticker manager when preview.jpg is requested.
     */
    private String basePath = ImageUtils.getDensityFolder(ZangiMainApplication.getContext());
    /**
     * Filled in onCreateView before any image load starts; index 0 is the width used to downsample
     * the preview.
     */
    private int[] screenSize;
    private TextView progressText;
    private ProgressBar progressBar;
    private AppCompatButton downloadButton;
    private LinearLayout contentLayout;
    private TextView titleText;

    /**
     * Set by the host; may stay null, and onPreviewChanged checks for that before forwarding.
     */
    public PreviewListener listener;

    /**
     * Loader whose decode step downsamples the file at the given path to the screen width, so a
     * large preview is not decoded at full size.
     */
    private ImageLoader bitmapLoader = new ImageLoader(ZangiApplication.getContext(), false) {
        @Override
        protected Bitmap decodeBitmap(Object data) {
            Bitmap bitmap = null;
            try {
                // An IOException is swallowed and null is returned, so the image view just stays
                // empty for an unreadable file.
                bitmap = ImageUtils.decodeSampled((String) data, screenSize[0]);
            } catch (IOException ignored) {
            }
            return bitmap;
        }
    };

    /**
     * The id goes into the arguments bundle and into the field; the pack is held only in the
     * field.
     */
    public static StickerPreviewFragment newInstance(int stickerId, StickerPack stickerPack) {
        StickerPreviewFragment fragment = new StickerPreviewFragment();
        Bundle args = new Bundle();
        args.putInt("id", stickerId);
        fragment.setArguments(args);
        fragment.setStickerId(stickerId);
        fragment.setStickerPack(stickerPack);
        return fragment;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    public int getStickerId() {
        return stickerId;
    }

    public void setStickerPack(StickerPack stickerPack) {
        this.stickerPack = stickerPack;
    }

    public StickerPack getStickerPack() {
        return stickerPack;
    }

    /**
     * Posts to the UI executor so the download callbacks and HTTP callbacks can call it from any
     * thread before views are touched.
     */
    private void postStateUpdate(boolean isDownloading) {
        getUiExecutor().execute(() -> showDownloadState(isDownloading));
    }

    /**
     * Passing true hides the progress text and bar and shows the download button; passing false
     * does the reverse. The listener passes false while progress arrives, and true on completion
     * or failure.
     */
    private void showDownloadState(boolean isDownloading) {
        if (isDownloading) {
            progressText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the views, then chooses one of two modes from the pack. It also creates the list
     * adapter and registers the preview-download receiver, which onDestroyView unregisters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = buildLayout();
        screenSize = DisplayUtils.getScreenSize(getActivity());

        ViewUtils.tintButton(downloadButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);

        // Stays empty unless the local branch fills it, so the adapter is still created and set
        // when the preview mode is shown.
        ArrayList<ArrayList<StickerViewItem>> rows = new ArrayList<ArrayList<StickerViewItem>>();
        if (getStickerPack() != null) {
            // Only a local pack that is not updating is shown as a list; any other pack gets the
            // download screen.
            if(getStickerPack().isLocal() && !getStickerPack().isUpdating()) {
                contentLayout.setVisibility(View.GONE);
                stickersList.setVisibility(View.VISIBLE);
                // Each stored set of this pack id becomes one row of StickerViewItem copies, in
                // storage order.
                for (StickerSet stickerSet : com.zalrebex.zangi.Engine.getInstance().getStickerStorage().getStickerSets(getStickerPack().getId())) {
                    List<StickerItem> items = stickerSet.getItems();
                    // A set with no items never reaches the size check below, so it adds no row at
                    // all.
                    ArrayList<StickerViewItem> row = new ArrayList<StickerViewItem>();
                    for (StickerItem item : items) {
                        StickerViewItem stickerViewItem = new StickerViewItem();
                        stickerViewItem.setPath(item.getPath());
                        stickerViewItem.setName(item.getName());
                        stickerViewItem.setIndex(item.getIndex());
                        stickerViewItem.setSize(item.getSize());
                        stickerViewItem.setUrl(item.getUrl());
                        row.add(stickerViewItem);
                        // each set becomes one row once all of its items are added
                        if(row.size() == items.size()) {
                            rows.add(row);
                        }
                    }
                }
            } else {
                // Local path is rootPath + code + density folder + "/preview.jpg", the same path
                // the broadcast receiver checks later.
                File previewFile = new File(StickerPaths.rootPath + getStickerPack()
                        .getCode() + basePath + "/preview.jpg");
                Bitmap previewBitmap = null;

                // Decoding here only confirms the file is a readable image; the loader then
                // decodes it again at screen width.
                if (previewFile.exists()) {
                    previewBitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
                }
                if (previewFile.exists() && previewBitmap != null) {
                    bitmapLoader.loadImage(previewFile.getAbsolutePath(), previewImage, 0);
                } else {
                    // When the preview is missing or unreadable, it is requested into the same
                    // folder; the receiver below shows it once the matching broadcast arrives.
                    com.zalrebex.zangi.ServiceLocator.getServices().getStickerManager().downloadFile(getStickerPack().getBucketPrefix(), getStickerPack()
                            .getBucketName(), getStickerPack().getCode() + basePath, "preview.jpg", "");

                }


                titleText.setText(getStickerPack().getTitle());

                // Folder and zip name are shared by the download key below and by both
                // downloadSticker calls in the click handler, so all three refer to the same file.
                final String folder = getStickerPack().getCode() + ImageUtils.getDensityFolder(getActivity());
                final String zipName = getStickerPack().getCode() + ".zip";

                // The key is bucket prefix + folder + "/" + zip name. With prefix "p/", folder
                // "abcD" and zip "abc.zip" it is "p/abcD/abc.zip"; the listener is attached under
                // this id.
                int downloadKey = getDownloadManager().getDownloadId(getStickerPack().getBucketPrefix() + folder + "/" + zipName);
                // Every callback either does nothing or posts to the UI executor, so the download
                // can report from a worker thread.
                final DownloadListener downloadListener = new DownloadListener() {
                    @Override
                    public void onProgress(int id, long progress) {
                        getUiExecutor().execute(() -> updateProgress(progress));
                    }

                    private void updateProgress(long progress) {
                        // "%2d%%" pads to two digits: progress 7 becomes " 7%" and 45 becomes
                        // "45%". The same value drives the bar, whose max is 100.
                        String progressStr = String.format(Locale.getDefault(), "%2d%%", progress);
                        progressText.setText(progressStr);
                        progressBar.setProgress((int) progress);
                        // Each progress tick also switches to the progress views. This is how the
                        // onProgress(-1, 0) call in downloadSticker first reveals them.
                        postStateUpdate(false);
                    }

                    @Override
                    public void onFailed(int id) {
                        // Failure restores the download button so the user can retry.
                        postStateUpdate(true);
                    }

                    @Override
                    public void onCompleted() {
                        postStateUpdate(true);
                    }

                    @Override
                    public void onStarted(int id) {

                    }

                    @Override
                    public void onError(int id, String message) {

                    }
                };
                // Registered on each view creation; nothing in this class removes it.
                getDownloadManager().addListener(downloadKey, downloadListener);

                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (com.zalrebex.zangi.Engine.getInstance().getConnectionService().isConnected()) {
                            // downloadSticker is called from two places: directly when
                            // checkPermission returns true, and from the callback when permission
                            // is granted later. A denial starts nothing.
                            if (PermissionUtils.checkPermission(getActivity(), 1007, true, (list, granted) -> {
                                if(granted) {
                                    downloadSticker(getStickerPack().getServerId(), folder, zipName, "", getStickerPack().getCode(), getActivity(), downloadListener);
                                }
                            })) {
                                downloadSticker(getStickerPack().getServerId(), folder, zipName, "", getStickerPack().getCode(), getActivity(), downloadListener);
                            }
                        } else {
                            showToast(R.string.not_connected);
                        }
                    }
                });

                // The preview mode shows the content column and hides the list, the reverse of the
                // local branch.
                contentLayout.setVisibility(View.VISIBLE);
                stickersList.setVisibility(View.GONE);
            }
        }

        // The current sticker id goes to the adapter, and the fragment becomes its delegate so
        // preview changes reach onPreviewChanged.
        final StickersAdapter adapter = new StickersAdapter(ZangiMainApplication.getContext(), rows, getActivity(), getStickerId());
        adapter.delegate = this;
        stickersList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Reacts only to a completed download whose fileName extra is exactly "preview.jpg". It
        // rebuilds the path from the pack code and density folder, and sets the image only if the
        // file now exists.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                boolean download = intent.getBooleanExtra("download_complite", false);
                String fileName = intent.getStringExtra("fileName");

                if (download && fileName.equals("preview.jpg")) {
                    File file = new File(StickerPaths.rootPath + getStickerPack().getCode() + basePath + "/preview.jpg");

                    if (file.exists()) {
                        Bitmap previewBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        previewImage.setImageBitmap(previewBitmap);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.stickerDownloadBroadcastAction);

        // Registered on the activity, so it must be paired with the unregister in onDestroyView;
        // registering again without that pairing would leave the old receiver active.
        getActivity().registerReceiver(downloadReceiver, intentFilter);

        return v;
    }

    /**
     * Builds the whole view tree in code. The root holds the list (hidden at first) and a vertical
     * column. The column contains the progress bar, title, an overlay with progress text and
     * button, and a scrolling preview image.
     */
    private View buildLayout() {
        Context context = getContext();
        RelativeLayout layout = new RelativeLayout(context);

        // From API 23, colors are resolved with the theme; older releases use the deprecated call
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layout.setBackgroundColor(getResources().getColor(R.color.color_white, context.getTheme()));
        } else {
            layout.setBackgroundColor(getResources().getColor(R.color.color_white));
        }

        // Forces left-to-right on API 17 and up, so the layout is not mirrored in right-to-left
        // locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(rlp);

        // Not clickable, and its divider uses a fully transparent color, so rows have no visible
        // separator.
        stickersList = new ListView(context);
        stickersList.setId(R.id.stickers_list_view);
        stickersList.setClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stickersList.setDivider(getResources().getDrawable(R.color.color_dark_gray_full_trans, context.getTheme()));
        } else {
            stickersList.setDivider(getResources().getDrawable(R.color.color_dark_gray_full_trans));
        }
        stickersList.setVisibility(View.GONE);
        stickersList.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(stickersList);

        // Both this column and the list fill the parent; onCreateView keeps only one of them
        // visible.
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentLayout.setLayoutParams(rlp);
        layout.addView(contentLayout);

        // Horizontal bar 2dp tall with max 100, so the percent values from the listener map
        // straight onto it; hidden until progress arrives.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress_bar_horizontal, context.getTheme()));
        } else {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress_bar_horizontal));
        }
        progressBar.setMinimumHeight(DisplayUtils.dp(2));
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        progressBar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp(2)));
        contentLayout.addView(progressBar);

        titleText = new TextView(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleText.setTextColor(getResources().getColor(R.color.color_text_dark, context.getTheme()));
        } else {
            titleText.setTextColor(getResources().getColor(R.color.color_text_dark));
        }
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, DisplayUtils.dp(12), 0, DisplayUtils.dp(2));
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        titleText.setLayoutParams(llp);
        contentLayout.addView(titleText);

        // The progress text and the download button are both centered in this container and
        // overlap; showDownloadState keeps only one visible.
        RelativeLayout buttons = new RelativeLayout(context);
        buttons.setMinimumHeight(DisplayUtils.dp(50));
        rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        buttons.setLayoutParams(rlp);
        contentLayout.addView(buttons);

        progressText = new TextView(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            progressText.setTextColor(getResources().getColor(R.color.app_main_color, context.getTheme()));
        } else {
            progressText.setTextColor(getResources().getColor(R.color.app_main_color));
        }
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressText.setLayoutParams(rlp);
        buttons.addView(progressText);

        downloadButton = new AppCompatButton(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            downloadButton.setTextColor(getResources().getColor(R.color.color_white, context.getTheme()));
        } else {
            downloadButton.setTextColor(getResources().getColor(R.color.color_white));
        }
        // The button label is the download string in upper case.
        downloadButton.setText(getResources().getString(R.string.download_button_txt).toUpperCase());
        rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        downloadButton.setLayoutParams(rlp);
        buttons.addView(downloadButton);

        // fillViewport lets the preview stretch to the scroll area when it is short, and scroll
        // when it is taller.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.addView(scrollView);

        // adjustViewBounds keeps the bitmap's aspect ratio at full width, so the image height
        // follows its width.
        previewImage = new ImageView(context);
        previewImage.setAdjustViewBounds(true);
        previewImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(previewImage);

        return layout;
    }

    /**
     * Removes the receiver registered in onCreateView on the same activity.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * When the page becomes visible and the pack is not yet loaded, a download for the pack id is
     * started, with true as the second argument.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getStickerPack() != null && !getStickerPack().isLoaded()) {
            getDownloadManager().startDownload(getStickerPack().getId(), true);
        }
    }

    /**
     * First reports progress 0 so the progress views appear, then asks the server for the pack's
     * bucket config. The zip download is handed off only after a valid reply. The pack code is
     * passed as stickerId, and backupUrl is always empty here.
     */
    private void downloadSticker(int serverId, final String folder, final String zipName, String backupUrl, int stickerId, final Activity activity, DownloadListener listener) {
        // show the progress state while the bucket is being requested
        if (listener != null) {
            listener.onProgress(-1, 0);
        }
        HTTPServices.INSTANCE.requestStickersBucket(serverId, new Callback<RequestResponse<Sticker>>() {
            @Override
            public void onResponse(Call<RequestResponse<Sticker>> call, Response<RequestResponse<Sticker>> response) {
                // Needs all four: an HTTP success code, a non-null body, no error flag, and a
                // non-null result. Any other reply takes the error path.
                if (response.isSuccessful() && response.body() != null && !response.body().getError() && response.body().getResult() != null) {
                    Sticker result = response.body().getResult();
                    // Only the first segment of the S3 prefix is kept, with a slash added: a
                    // prefix "abc/def" becomes "abc/".
                    getDownloadManager().downloadStickerPack(
                            result.getConfig().getAndroid().getS3().getPrefix().split("/")[0] + "/",
                            result.getConfig().getAndroid().getS3().getBucket(),
                            folder,
                            zipName,
                            backupUrl,
                            stickerId, activity, listener);
                } else {
                    // A rejected reply shows an error toast and brings the download button back,
                    // the same as a network failure.
                    showErrorToast(R.string.not_connected_system_error);
                    postStateUpdate(true);
                }
            }

            @Override
            public void onFailure(Call<RequestResponse<Sticker>> call, Throwable t) {
                // A network failure, too, shows an error and brings the download button back.
                showErrorToast(R.string.not_connected_system_error);
                postStateUpdate(true);
            }
        });
    }

    /**
     * Passes the path chosen in the adapter up to the host listener, if one is set.
     */
    @Override
    public void onPreviewChanged(String path) {
        if (listener != null) {
            listener.onPreviewChanged(path);
        }
    }

    /**
     * Callback the host sets through the public listener field to learn which sticker path is
     * being previewed.
     */
    public interface PreviewListener {
        void onPreviewChanged(String path);
    }

}
