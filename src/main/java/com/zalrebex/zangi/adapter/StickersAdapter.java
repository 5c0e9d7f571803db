/*
 * Builds each row on demand from its list of StickerViewItems: getView clears a recycled
 * LinearLayout, or makes a new one, and adds one ImageView per item, so nothing is kept between
 * calls. The list of rows is held as passed in, not copied. Each image view's click listener reads
 * the delegate when tapped, so a delegate set after the rows are drawn still receives the taps.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.zangi.screens.stikers.StickerViewItem;

import java.util.ArrayList;

/**
 * The stickers of a pack, one row per sticker set: each row shows its stickers side by side.
 * Tapping a sticker hands its file path to the delegate.
 */
public class StickersAdapter extends BaseAdapter {

    public interface Delegate {
        void onPreviewChanged(String path);
    }

    /**
     * May be null; taps are then dropped.
     */
    public Delegate delegate;

    private final Context context;
    private final ArrayList<ArrayList<StickerViewItem>> rows;
    private final Activity activity;
    private final int stickerId;

    public StickersAdapter(Context context, ArrayList<ArrayList<StickerViewItem>> rows, Activity activity, int stickerId) {
        this.context = context;
        this.rows = rows;
        this.activity = activity;
        this.stickerId = stickerId;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(context);
        // A recycled row still holds the images of the position it showed before.
        row.removeAllViews();
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (final StickerViewItem item : rows.get(position)) {
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Width 0 with weight 1 gives each sticker an equal share of the row: four stickers
            // each take a quarter.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (item.getPath() != null) {
                // The bitmap is decoded from the file every time the row is built; a null path
                // leaves the view empty.
                imageView.setImageBitmap(BitmapFactory.decodeFile(item.getPath()));
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate != null) {
                        delegate.onPreviewChanged(item.getPath());
                    }
                }
            });
            row.addView(imageView);
        }
        return row;
    }
}
