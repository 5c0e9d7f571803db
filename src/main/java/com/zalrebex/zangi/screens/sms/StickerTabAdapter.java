/*
 * Builds the row of tabs in the sticker panel as a RecyclerView adapter, where each entry in items
 * is a TabItem whose TabType picks a fixed icon, or, for BUCKET tabs, a sticker pack icon produced
 * by an ImageLoader from a bundled drawable or a file on disk. bindTab sets the icon and the
 * unseen-pack star when a holder is bound. updateTabState runs each time a holder is attached to
 * the window: it paints the selected or unselected background by comparing the holder's position
 * with selectedIndex and refreshes the star. Every tab container shares the click listener passed
 * to the constructor, and trimItems cuts the list back to a fixed number of leading tabs.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.ImageUtils;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.impl.StickerPaths;
import com.zalrebex.zangi.screens.images.ImageLoader;
import com.zalrebex.zangi.screens.sms.stickers.base.PanelItem;
import com.zalrebex.zangi.screens.sms.stickers.tabs.TabItem;
import com.zalrebex.zangi.screens.sms.stickers.tabs.TabType;
import com.zalrebex.zangi.utils.DisplayUtils;
import com.bibimessenger.bibi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerTabAdapter extends RecyclerView.Adapter<StickerTabAdapter.TabViewHolder> {

    private Context context;
    /**
     * Every entry must be a TabItem, because bindTab and updateTabState cast each one; indexes
     * into this list are the adapter positions compared with selectedIndex.
     */
    private List<PanelItem> items;

    TabSelectionListener listener;
    private ImageLoader imageLoader;
    /**
     * Holds the string from ImageUtils.getDensityFolder, appended after the pack id both in the
     * on-disk icon folder and in the folder name passed to downloadFile.
     */
    private String userKey = ImageUtils.getDensityFolder(ZangiMainApplication.getContext());

    /**
     * Starts at 1, so the tab at position 1 gets the selected background until setSelectedIndex
     * changes it.
     */
    private int selectedIndex = 1;
    private View.OnClickListener clickListener;

    public StickerTabAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        items = new ArrayList<>();
        this.clickListener = clickListener;

        // Only BUCKET tabs reach this loader, and they pass a StickerPack as data, so the cast
        // below relies on bindTab handing over the pack and nothing else.
        imageLoader = new ImageLoader(this.context, true) {
            @Override
            protected Bitmap loadBitmap(Object data) {
                StickerPack pack = (StickerPack) data;
                long packId = pack.getId();
                Bitmap bitmap = null;
                // Updated packs and packs not bundled with the app take their icon from rootPath +
                // pack id + userKey + "/icon.png"; the same id + userKey string is the folder
                // given to downloadFile when the file is absent.
                if (pack.isUpdated() || !pack.isBundled()) {
                    // Icon is kept on disk and fetched when missing
                    String iconPath = StickerPaths.rootPath + packId + userKey + "/icon.png";
                    File iconFile = new File(iconPath);
                    if (!iconFile.exists()) {
                        NotificationEngine.getInstance().getStickerService().downloadFile(pack.getDownloadKey(), pack.getDownloadBucket(), packId + userKey, "icon.png", "");
                    }
                    // The file is checked again after the download call. If it still doesn't
                    // exist, bitmap stays null.
                    if (iconFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                        // decodeFile returns null for a file it cannot decode, and that result is
                        // passed to prepareIcon as is.
                        bitmap = ImageUtils.prepareIcon(bitmap);
                    }
                } else {
                    // A bundled, not updated pack maps its id to one of these drawables; an id
                    // matching none of the constants leaves bitmap null.
                    if (packId == AppConstants.box21PackId) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_21);
                    } else if (packId == AppConstants.box20PackId) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_20);
                    } else if (packId == AppConstants.box16PackId) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_16);
                    } else if (packId == AppConstants.box05PackId) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_05);
                    } else if (packId == AppConstants.box10PackId) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_10);
                    } else if (packId == AppConstants.box02PackId) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_02);
                    } else if (packId == AppConstants.box03PackId) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_03);
                    } else if (packId == AppConstants.box04PackId) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_04);
                    }
                }
                return bitmap;
            }
        };

        // When this flag is set, the MARKET tab becomes item 0 before any caller adds items, so
        // later items start at position 1.
        if (AppConstants.rateShareInviteShown) {
            addItem(new TabItem(TabType.MARKET));
        }
    }

    public void addItem(PanelItem item) {
        items.add(item);
    }

    /**
     * Appends in list order after the current items and keeps duplicates; neither add method
     * notifies the RecyclerView, so items added after the list is shown appear only once the
     * caller triggers a refresh.
     */
    public void addItems(List<PanelItem> list) {
        for (PanelItem item : list) {
            items.add(item);
        }
    }

    /**
     * Only stores the index and forwards it to listener; this method repaints nothing, and a tab's
     * background changes when updateTabState next runs for its holder.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        if (listener != null) {
            listener.onTabSelected(index);
        }
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTabViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        bindTab(holder, position);
    }

    @Override
    public void onViewAttachedToWindow(TabViewHolder holder) {
        updateTabState(holder);
    }

    /**
     * Tabs are built in code rather than inflated, and viewType is ignored because every tab uses
     * the same layout; taps on any tab go to the shared clickListener.
     */
    public TabViewHolder createTabViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout container = new RelativeLayout(context);
        container.setOnClickListener(clickListener);
        return new TabViewHolder(container);
    }

    public void bindTab(TabViewHolder holder, int position) {
        // Throws ClassCastException if the entry at this position is not a TabItem.
        TabItem item = (TabItem) items.get(position);

        holder.setTabType(item.getType());
        // Only bucket tabs show the star; a recycled holder drops the one it may carry.
        holder.setStarVisibility(View.GONE);
        switch (item.getType()) {
        case EMOJI:
            holder.setIconResource(R.drawable.ic_stickerpanel_emoji);
            break;
        case RECENT:
            holder.setIconResource(R.drawable.ic_stickerpanel_recent);
            break;
        case GIF:
            holder.setIconResource(R.drawable.gif_icon);
            break;
        case MARKET:
            holder.setIconResource(R.drawable.ic_stickerpanel_add);
            break;
        case SETTINGS:
            holder.setIconResource(R.drawable.ic_stickerpanel_settings);
            break;
        case BUCKET:
            // The pack icon comes from imageLoader rather than a fixed resource; the star is shown
            // only while the pack is not seen.
            StickerPack pack = item.getStickerPack();
            imageLoader.loadImage(pack, holder.getIcon(), R.drawable.white_radius_corner_background);
            if (pack.isSeen()) {
                holder.setStarVisibility(View.GONE);
            } else {
                holder.setStarVisibility(View.VISIBLE);
            }
            break;
        }
    }

    public void updateTabState(TabViewHolder holder) {
        // getAdapterPosition returns -1 when the holder has no position, and items.get(-1) would
        // throw, so this relies on being called from onViewAttachedToWindow while the holder is
        // bound. With selectedIndex 1, the holder at position 1 gets the selected background and
        // those at 0 and 2 the unselected one.
        TabItem item = (TabItem) items.get(holder.getAdapterPosition());
        StickerPack pack = item.getStickerPack();
        if (selectedIndex == holder.getAdapterPosition()) {
            holder.setContainerBackground(R.drawable.conversation_tab_selected_background);
        } else {
            holder.setContainerBackground(R.drawable.conversation_tab_unselected_background);
        }
        // Rechecking isSeen here lets a pack marked seen after binding lose its star when its tab
        // is attached again.
        if (pack != null && item.getType() == TabType.BUCKET) {
            if (pack.isSeen()) {
                holder.setStarVisibility(View.GONE);
            } else {
                holder.setStarVisibility(View.VISIBLE);
            }
        }
        // onViewAttachedToWindow delegates here without calling super itself, so this call is
        // where the superclass hook runs.
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class TabViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout container;
        private ImageView icon;
        private ImageView star;
        private TextView badge;
        private TabType tabType;

        /**
         * Builds the tab's view tree in code: a 48dp container, a 32dp icon centred inside it, a
         * star pinned to the icon's right or end edge, and a "new" badge at the bottom centre. The
         * star and badge start hidden.
         */
        public TabViewHolder(RelativeLayout itemView) {
            super(itemView);
            int padding = DisplayUtils.dpToPx(8);
            container = itemView;
            container.setClickable(true);
            RelativeLayout.LayoutParams container_lParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(48), DisplayUtils.dpToPx(48));
            container_lParams.setMargins(padding, padding, padding, padding);
            container.setLayoutParams(container_lParams);

            icon = new ImageView(container.getContext());
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            RelativeLayout.LayoutParams image_lParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(32), DisplayUtils.dpToPx(32));
            image_lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            icon.setLayoutParams(image_lParams);
            // The icon needs an id so the star's ALIGN_RIGHT and ALIGN_END rules below can refer
            // to it.
            icon.setId(R.id.image_view_emoji_item);
            container.addView(icon);

            star = new ImageView(context);
            star.setImageResource(R.drawable.sticker_star);
            star.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            star.setVisibility(View.GONE);
            RelativeLayout.LayoutParams star_lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            star_lParams.addRule(RelativeLayout.ALIGN_RIGHT, icon.getId());
            // ALIGN_END exists from API level 17 and follows layout direction, while ALIGN_RIGHT
            // alone covers older releases.
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                star_lParams.addRule(RelativeLayout.ALIGN_END, icon.getId());
            }
            star.setLayoutParams(star_lParams);
            container.addView(star);

            badge = new TextView(context);
            badge.setText("new");
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            badge.setTextColor(context.getResources().getColor(R.color.color_green));
            badge.setBackgroundResource(R.drawable.rectangle_drawable);
            badge.setIncludeFontPadding(false);
            badge.setPadding(DisplayUtils.dpToPx(2), 0, DisplayUtils.dpToPx(2), 0);
            badge.setVisibility(View.GONE);
            RelativeLayout.LayoutParams badge_lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            badge_lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            badge_lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            badge_lParams.bottomMargin = DisplayUtils.dpToPx(2);
            badge.setLayoutParams(badge_lParams);
            container.addView(badge);

            // These params replace the ones set on the container above, so only the 48dp size and
            // horizontal centring from this object stay in effect.
            RelativeLayout.LayoutParams item_lParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(48), DisplayUtils.dpToPx(48));
            item_lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            container.setLayoutParams(item_lParams);
        }

        public TabType getTabType() {
            return tabType;
        }

        public void setTabType(TabType tabType) {
            this.tabType = tabType;
        }

        public ImageView getIcon() {
            return icon;
        }

        public void setIconResource(int resId) {
            this.icon.setImageResource(resId);
        }

        public void setStarVisibility(int value) {
            this.star.setVisibility(value);
        }

        public void setContainerBackground(int resId) {
            this.container.setBackgroundResource(resId);
        }
    }

    public void trimItems() {
        // Keeps the first baseTabCount + 3 entries in a new list, so the old list is no longer
        // referenced here; subList throws IndexOutOfBoundsException if fewer items exist.
        this.items = new ArrayList<>(items.subList(0, StickerPanelFragment.baseTabCount + 3));
    }

    /**
     * Receives each index passed to setSelectedIndex, and only when listener is non-null.
     */
    interface TabSelectionListener {
        void onTabSelected(int index);
    }
}
