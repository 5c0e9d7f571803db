/*
 * Binds a list of sticker packs to rows that show an icon, a localized title and an options
 * button, and applies the list changes that the drag-and-drop list reports. Packs with an id above
 * 2000 get their icon from a file path supplied by the sticker service and their title from a JSON
 * name map. Packs at or below 2000 use bundled icons and titles chosen by id. The options button
 * opens a dialog that toggles a pack's active flag or, for file-based packs, asks to confirm
 * deletion. The adapter edits the list it was given in place, so the owner sees the reorders and
 * removals made here.
 */
package com.zalrebex.zangi.extended.dragndrop;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.model.stickers.StickerName;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.utils.DialogUtils;
import com.bibimessenger.bibi.R;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Serves both as the list adapter and as the drop and remove target. onDrop and onRemove only
 * change the backing list, so the caller must redraw the list afterwards.
 */
public final class DragNDropAdapter extends BaseAdapter implements DropListener, RemoveListener {
    private static final String TAG = "DragNDropAdapter";

    private LayoutInflater mInflater;
    /**
     * Shared with the owner, not copied. Every method indexes rows directly into it, so a row's
     * position is its list index.
     */
    private List<StickerPack> bucketsList;
    private Context mContext;
    private ObjectMapper mapper;
    /**
     * Read once at construction, so a locale change takes effect only in a new adapter.
     */
    private String languageCode;

    public DragNDropAdapter(Context context, List<StickerPack> bucketsList) {
        mContext = context;
        this.bucketsList = bucketsList;
        mInflater = LayoutInflater.from(context);
        languageCode = Locale.getDefault().getLanguage();
        mapper = new ObjectMapper();
    }

    public int getCount() {
        return bucketsList.size();
    }

    public StickerPack getItem(int position) {
        return bucketsList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses a recycled row through the ViewHolder in its tag, so findViewById runs only when a
     * row is first inflated. The id threshold picks the source. For id 2005, the icon is decoded
     * from the file path for "2005" and the title comes from its JSON. For a built-in id, the icon
     * and title come from resources matched to that id.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dragitem, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.group_name);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_image);
            holder.deleteButton = (Button) convertView.findViewById(R.id.delete_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        long bucketId = bucketsList.get(position).getId();
        if (bucketId > 2000) {
            // The service turns the id, passed as text, into the path of the pack's icon file.
            File stickerFile = new File(getZangiStickerService().getStickerPath(bucketId + ""));
            // If the file is missing, the avatar stays empty, not a recycled row's image.
            holder.avatarView.setImageDrawable(null);
            if (stickerFile.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(stickerFile.getAbsolutePath());
                holder.avatarView.setImageBitmap(bm);
            }
        } else {
            // Built-in ids are checked against the pack-id constants one by one. An id that
            // matches none leaves the avatar as the row last showed it.
            if (bucketId == AppConstants.box21PackId) {
                holder.avatarView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_21));
            }
            if (bucketId == AppConstants.box20PackId) {
                holder.avatarView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_20));
            }
            if (bucketId == AppConstants.box16PackId) {
                holder.avatarView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_16));
            }
            if (bucketId == AppConstants.box05PackId) {
                holder.avatarView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_05));
            }
            if (bucketId == AppConstants.box10PackId) {
                holder.avatarView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_10));
            }
            if (bucketId == AppConstants.box02PackId) {
                holder.avatarView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_02));
            }
            if (bucketId == AppConstants.box03PackId) {
                holder.avatarView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_03));
            }
            if (bucketId == AppConstants.box04PackId) {
                holder.avatarView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_04));
            }
        }

        final ViewHolder finalHolder = holder;
        // The listener is replaced on every bind so it carries this row's position. The title
        // passed along is read from the title view at click time.
        holder.deleteButton.setOnClickListener(v -> showSuggestionDeleteMessage(bucketsList.get(position), finalHolder.titleView.getText().toString(), position));
        String jsonName = bucketsList.get(position).getNameJson();
        TypeReference<StickerName> typeRef = new TypeReference<StickerName>() {
        };
        // A failure to parse the name JSON is only logged, and the title stays as the row showed
        // it before.
        try {
            if (bucketId > 2000) {
                StickerName stickerName = mapper.readValue(jsonName, typeRef);

                // Default name if locale aren't exists
                String defaultName = "default";
                // Example: with device language "fr" and a map holding only "en" and "default",
                // the "default" entry is used. If neither key is present, setText receives null.
                String name = stickerName.getLocaleMap().get(languageCode);
                if (name == null) name = stickerName.getLocaleMap().get(defaultName);

                holder.titleView.setText(name);
            } else {
                if (bucketId == AppConstants.box21PackId) {
                    holder.titleView.setText(R.string.stickers_title_21);
                }
                if (bucketId == AppConstants.box20PackId) {
                    holder.titleView.setText(R.string.stickers_title_20);
                }
                if (bucketId == AppConstants.box16PackId) {
                    holder.titleView.setText(R.string.stickers_title_16);
                }
                if (bucketId == AppConstants.box05PackId) {
                    holder.titleView.setText(R.string.stickers_title_05);
                }
                if (bucketId == AppConstants.box10PackId) {
                    holder.titleView.setText(R.string.stickers_title_10);
                }
                if (bucketId == AppConstants.box02PackId) {
                    holder.titleView.setText(R.string.stickers_title_02);
                }
                if (bucketId == AppConstants.box03PackId) {
                    holder.titleView.setText(R.string.stickers_title_4003);
                }
                if (bucketId == AppConstants.box04PackId) {
                    holder.titleView.setText(R.string.stickers_title_4004);
                }
            }

        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        return convertView;
    }

    /**
     * Items are shown in a fixed order so the index maps to the action. Index 0 is always Hide or
     * Show, chosen from the current active flag. Index 1, Delete, exists only for packs with an id
     * above 2000.
     */
    private void showSuggestionDeleteMessage(StickerPack selectedBucket, String bucketName, int position) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(mContext);
        View titleBar = LayoutInflater.from(ZangiMainApplication.getContext()).inflate(R.layout.title_bar, null);
        TextView textViewSelected = (TextView) titleBar.findViewById(R.id.title_id);
        textViewSelected.setText(bucketName);
        builder.setCancelable(true);
        builder.setCustomTitle(titleBar);
        CharSequence[] optionalArray;
        if (selectedBucket.getId() > 2000) {
            if (selectedBucket.isActive()) {
                optionalArray = new CharSequence[]{mContext.getResources().getString(R.string.hide_title), mContext.getResources().getString(R.string.delete)};
            } else {
                optionalArray = new CharSequence[]{mContext.getResources().getString(R.string.show_title), mContext.getResources().getString(R.string.delete)};
            }
        } else {
            if (selectedBucket.isActive()) {
                optionalArray = new CharSequence[]{mContext.getResources().getString(R.string.hide_title)};
            } else {
                optionalArray = new CharSequence[]{mContext.getResources().getString(R.string.show_title)};
            }
        }
        builder.setItems(optionalArray, (dialog, which) -> {
            switch (which) {
                case 0:
                    // Flips the flag and persists it through the service. The row itself is not
                    // redrawn here.
                    if (selectedBucket.isActive()) {
                        selectedBucket.setActive(false);
                    } else {
                        selectedBucket.setActive(true);
                    }
                    getZangiStickerService().saveSticker(selectedBucket);
                    break;
                case 1: {
                    deleteStickerDialog(selectedBucket, position);
                    break;
                }
                default:
                    break;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Full width, and height wraps the content. This must run after show(),
        // since the window's layout is set only once the dialog is showing.
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        DialogUtils.styleDialog(dialog);
    }

    /**
     * Out-of-range indexes are ignored. Only the backing list changes, and no redraw is requested.
     */
    public void onRemove(int which) {
        if (which < 0 || which >= bucketsList.size()) return;

        bucketsList.remove(which);
    }

    /**
     * Back and outside touches don't dismiss this dialog, so only its two buttons close it.
     */
    private void deleteStickerDialog(final StickerPack sticker, final int position) {
        AlertDialog.Builder dialogBuilder = DialogUtils.createBuilder(mContext);

        dialogBuilder.setTitle(R.string.delete_sticker);
        dialogBuilder.setMessage(R.string.delete_sticker_message)
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The pack is deleted before the row is removed. The row is removed by the
                        // position captured when it was bound.
                        getZangiStickerService().deleteSticker(sticker.getId());
                        bucketsList.remove(position);
                        StickerServiceImpl.isSyncing = true;
                        // Rebinds every row, so each row's delete listener gets its new position
                        // after the removal.
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
        alert.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Moves one item. For [A, B, C] with from 0 and to 2, removing A gives [B, C], and inserting
     * at 2 gives [B, C, A]. A target equal to or past the list size is ignored.
     */
    public void onDrop(int from, int to) {
        if (to < bucketsList.size()) {
            StickerPack item = bucketsList.get(from);
            bucketsList.remove(from);
            bucketsList.add(to, item);
        }
    }

    /**
     * Looked up from the engine singleton on each call rather than cached.
     */
    protected StickerService getZangiStickerService() {
        return NotificationEngine.getInstance().getStickerService();
    }

    /**
     * Holds a row's child views, so they are looked up once per inflated row.
     */
    static class ViewHolder {
        TextView titleView;
        ImageView avatarView;
        Button deleteButton;
    }

}
