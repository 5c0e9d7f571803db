/*
 * Shows the recently used stickers as a grid of fixed-height images. Each bind resolves the item's
 * file name to a file through getStickerFile and decodes it, and leaves the image empty when no
 * file is found. A tap passes the holder's current adapter position, not the item, to the
 * listener. The item list is the caller's own, and the adapter never changes it.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.utils.DisplayUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The recently used stickers as a grid of images. A tap hands the item's position to the
 * listener.
 */
public class RecentStickersAdapter extends RecyclerView.Adapter<RecentStickersAdapter.ViewHolder> {

    public interface RecentStickerClickListener {
        void onItemClick(int pos);
    }

    /**
     * May be null; taps are then ignored.
     */
    private final RecentStickerClickListener listener;
    /**
     * The caller's list as given; the caller must notify the adapter after changing it.
     */
    private final ArrayList<RecentStickersItem> items;

    public RecentStickersAdapter(RecentStickerClickListener listener, ArrayList<RecentStickersItem> items) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        // 8dp of padding on every side; each cell matches the parent's width and is 96dp tall, and
        // FIT_CENTER scales the sticker to fit inside.
        int padding = DisplayUtils.dp(8);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp(96)));
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        File file = getStickerFile(holder.imageView.getContext(), items.get(position).getFileName());
        if (file != null && file.exists()) {
            // The bitmap is decoded again on every bind, with no cache here.
            holder.imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else {
            // Clearing is needed because a recycled view would otherwise still show its previous
            // sticker.
            holder.imageView.setImageDrawable(null);
        }
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at bind, so a row that has moved
                // reports its current place; NO_POSITION means the holder is detached or waiting
                // for an update.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemClick(pos);
                }
            }
        });
    }

    /**
     * The sticker's file: the name itself when it is a path to an existing file, else the file
     * the sticker service keeps for that name.
     */
    private File getStickerFile(Context context, String fileName) {
        // A null name leaves the cell empty.
        if (fileName == null) {
            return null;
        }
        // A name that is already a path to an existing file is used as it is.
        File file = new File(fileName);
        if (file.exists()) {
            return file;
        }
        // Otherwise the sticker service parses the name; a name it cannot parse gives null.
        StickerServiceImpl.StickerFileInfo info = StickerServiceImpl.getInstance().parseStickerName(fileName);
        if (info == null) {
            return null;
        }
        // The file returned here may not exist; onBindViewHolder checks that before decoding.
        return StickerServiceImpl.getInstance().getStickerFolder(info.getFileNameForMode(true), context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The image view is also the holder's item view.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView imageView;

        ViewHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }
}
