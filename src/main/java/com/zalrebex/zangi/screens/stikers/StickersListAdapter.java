/*
 * Lists sticker packs from the server, each row showing an avatar, the pack name, a fixed free
 * label and a purchased badge. Whether the avatar is read from the purchased or the non-purchased
 * avatar path depends on the pack's state in the sticker service. When the file is missing, or for
 * an unpurchased pack cannot be decoded, the row stays blank and the sticker service is asked to
 * download avatar.png for the screen density. Tapping the get-free button stores the pack's id, S3
 * prefix and bucket in configuration and opens the sticker market screen.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.ImageUtils;
import com.zalrebex.zangi.core.model.http.Sticker;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.StickerService;
import com.bibimessenger.bibi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickersListAdapter extends BaseAdapter {

    private Context mContext;
    private FragmentActivity mActivity;
    private ArrayList<Sticker> mStickersList;
    private static String TAG = StickersListAdapter.class.getCanonicalName();
    /**
     * Density string computed once from the context and passed to every avatar download.
     */
    private String screenDensity;
    public StickersListAdapter(Context context, FragmentActivity activity, ArrayList<Sticker> stickerPacks) {
        this.mContext = context;
        this.mActivity = activity;
        this.mStickersList = stickerPacks;
        screenDensity = ImageUtils.getScreenDensity(context);
    }

    @Override
    public int getCount() {
        return mStickersList.size();
    }

    @Override
    public Object getItem(int position) {
        return mStickersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }



    public void update(List<Sticker> newlist) {
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        StickersViewHolder holder = null;
        if (convertView == null) {
            // Passing the parent with attachToRoot false keeps the row's layout parameters without
            // adding the row to the list twice.
            convertView = inflater.inflate(R.layout.stickers_resualt_list_item, parent, false);
            holder = new StickersViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.sticker_avatar);
            holder.groupName = (TextView) convertView.findViewById(R.id.sticker_group_name);
            holder.price = (TextView) convertView.findViewById(R.id.sticker_group_priice);
            holder.freeStickersButton = (TextView) convertView.findViewById(R.id.get_free_stickers);
            holder.purchasedStatus = (ImageView) convertView.findViewById(R.id.sticker_group_purchased_status);
            convertView.setTag(holder);
        } else {
            holder = (StickersViewHolder) convertView.getTag();
        }

        final Sticker sticker = mStickersList.get(position);
        long package_code  = sticker.getPackage_code();
        final String name = sticker.getName();

        // Null when the pack is not known locally; such packs take the non-purchased branch.
        StickerPack mStickerPack = getZangiStickerService().getStickerPack((int) package_code);
        // A recycled row shows no avatar until this pack's file is read.
        holder.avatar.setImageDrawable(null);
        if (mStickerPack != null && mStickerPack.isPurchased()) {
            String pathImage = getZangiStickerService().getPurchasedAvatarPath(""+ sticker.getPackage_code());
            File file = new File(pathImage);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                holder.avatar.setImageBitmap(bitmap);
            } else {
                // The prefix is cut at its first slash and a slash is added back, so a prefix such
                // as "packs/12/android" becomes "packs/". The downloaded file is not shown now; a
                // later bind can read it from disk.
                NotificationEngine.getInstance().getStickerService().downloadStickerFile(sticker.getConfig().getAndroid().getS3().getPrefix().split("/")[0] + "/", sticker.getConfig().getAndroid().getS3().getBucket(), screenDensity, "avatar.png", "");
            }

        } else {
            String pathImage = getZangiStickerService().getAvatarPath(""+ sticker.getPackage_code());
            File file = new File(pathImage);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // decodeFile returns null for an unreadable file, which triggers a new download
                // instead of showing an empty avatar.
                if (bitmap == null) {
                    NotificationEngine.getInstance().getStickerService().downloadStickerFile(sticker.getConfig().getAndroid().getS3().getPrefix().split("/")[0] + "/", sticker.getConfig().getAndroid().getS3().getBucket(), screenDensity, "avatar.png", "");
                } else {
                    holder.avatar.setImageBitmap(bitmap);
                }
            } else {
                NotificationEngine.getInstance().getStickerService().downloadStickerFile(sticker.getConfig().getAndroid().getS3().getPrefix().split("/")[0] + "/", sticker.getConfig().getAndroid().getS3().getBucket(), screenDensity, "avatar.png", "");
            }
        }
        holder.groupName.setText(name);
        // Every row shows the same free label whatever the pack.
        holder.price.setText(mContext.getText(R.string.free_title));


        // Looks the pack up again; a pack the service does not know gets no badge, the same as an
        // unpurchased one.
        StickerPack currentPack = getZangiStickerService().getStickerPack((int) sticker.getPackage_code());

        if (currentPack != null) {
            if (currentPack.isPurchased()) {
                holder.purchasedStatus.setVisibility(View.VISIBLE);
            } else {
                holder.purchasedStatus.setVisibility(View.GONE);
            }
        } else {
            holder.purchasedStatus.setVisibility(View.GONE);
        }

        // The button is hidden whichever way quickChatEnabled is set.
        if (AppConstants.quickChatEnabled) {
            holder.freeStickersButton.setVisibility(View.GONE);
        } else {
            holder.freeStickersButton.setVisibility(View.GONE);
        }

        holder.freeStickersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the list at click time through the captured position, so the stored values
                // belong to whatever pack is at that position when tapped.
                NotificationEngine.getInstance().getConfigurationService().putInt(AppConstants.stickersGroupIdKey, (int)mStickersList.get(position).getPackage_code());
                NotificationEngine.getInstance().getConfigurationService().putString(AppConstants.stickersPrefixKey, mStickersList.get(position).getConfig().getAndroid().getS3().getPrefix().split("/")[0] + "/");
                NotificationEngine.getInstance().getConfigurationService().putString(AppConstants.stickersBucketFolderKey, mStickersList.get(position).getConfig().getAndroid().getS3().getBucket());

                Intent intent = new Intent(mContext, StickerMarketActivity.class);
                // NEW_TASK is set because mContext is only a Context and may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainZangiActivity.getArguments().putInt("com.bibimessenger.bibi.STICKERS_SCREEN_STATE",4);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    protected static StickerService getZangiStickerService() {
        return NotificationEngine.getInstance().getStickerService();
    }

    private class StickersViewHolder {
        public ImageView avatar;
        public TextView groupName;
        public TextView price;
        public TextView freeStickersButton;
        public ImageView purchasedStatus;
    }
}
