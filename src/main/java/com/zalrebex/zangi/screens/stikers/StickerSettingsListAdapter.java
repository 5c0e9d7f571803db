/*
 * Binds a list of DragListItem entries to rows that show each item's bitmap, its name and a
 * checked or unchecked box icon, reusing inflated rows through a view holder kept in the row's
 * tag. getList returns the same list object the adapter reads, so changes made through it show
 * after notifyDataSetChanged.
 */
package com.zalrebex.zangi.screens.stikers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.extended.dragview.DragItemListener;
import com.zalrebex.zangi.extended.dragview.DragListItem;
import com.bibimessenger.bibi.R;

import java.util.List;

public class StickerSettingsListAdapter extends BaseAdapter {
    private Context context;
    private List<DragListItem> list;

    public StickerSettingsListAdapter(Context context, List<DragListItem> list) {
        this.context = context;
        this.list = list;

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // The cast means the adapter must be built with an Activity context; inflating with a
            // null parent drops the root layout parameters of the row layout.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.settings_list_item, null);
            StickerSettingsViewHolder holder = new StickerSettingsViewHolder();
            holder.itemImageView = (ImageView) convertView.findViewById(R.id.item_image_view);
            holder.checkBoxImageView = (ImageView) convertView.findViewById(R.id.check_box_image);
            holder.itemTextView = (TextView) convertView.findViewById(R.id.item_text_view);
            convertView.setTag(holder);

        }
        final StickerSettingsViewHolder holder = (StickerSettingsViewHolder) convertView.getTag();

        holder.itemImageView.setImageBitmap(list.get(position).getBitmap());
        holder.itemTextView.setText(list.get(position).getName());

        if (list.get(position).isChecked()) {
            holder.checkBoxImageView.setImageResource(R.drawable.check_box_checked);
        } else {
            holder.checkBoxImageView.setImageResource(R.drawable.check_box);

        }

        // A new listener is set on every bind, so a recycled row's drag events act on the item now
        // at this position rather than on the item it showed before.
        convertView.setOnDragListener(new DragItemListener(list.get(position)));

        return convertView;
    }

    static class StickerSettingsViewHolder {

        ImageView itemImageView;
        ImageView checkBoxImageView;
        TextView itemTextView;
    }

    public List<DragListItem> getList(){

        return list;
    }
}
