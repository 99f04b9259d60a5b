/*
 * Feeds a strip of sticker-pack icons, each string used as the image URL. The selected array keeps
 * one highlighted column when the list is not empty. The constructor and appendItems select column
 * 0, and select clears every flag before setting one. A tap on an unselected column only reports
 * the position to ColumnClickListener; the adapter moves no highlight itself. The listener must
 * call select and then notifyDataSetChanged for the highlight to move, because select does not
 * redraw.
 */
package com.seldenia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.seldenia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.seldenia.util.AppController;

import java.util.List;

public final class StickerColumnAdapter extends BaseAdapter {

    private List<String> items;
    private ColumnClickListener listener;
    private LayoutInflater inflater;
    private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.seldenia_sticker_emoticon)
            .showImageForEmptyUri(R.drawable.seldenia_sticker_emoticon)
            .showImageOnFail(R.drawable.seldenia_sticker_emoticon)
            .cacheOnDisk(true)
            .build();
    /**
     * One flag per item, sized when the adapter is built or given a new list by appendItems.
     */
    boolean[] selected;


    public interface ColumnClickListener {
        void onItemSelected(int position);
    }

    private final class ColumnHolder {
        ImageView icon;
    }

    public StickerColumnAdapter(Context context, List<String> items, ColumnClickListener cl) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        selected = new boolean[this.items.size()];
        for(int i = 0; i < selected.length; i++) {
            selected[i] = false;
        }
        // The first column starts selected. The list must hold at least one item, or index 0
        // throws ArrayIndexOutOfBoundsException.
        selected[0] = true;
        listener = cl;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Takes the grown (or shrunk) icon list after a sticker pack was added or removed; the flags
     * are sized again and the first column is selected.
     */
    public void appendItems(List<String> newItems) {
        this.items = newItems;
        // A new array starts all false. With an empty list no column is selected, and getView is
        // not called.
        selected = new boolean[this.items.size()];
        if (selected.length > 0) {
            selected[0] = true;
        }
        notifyDataSetChanged();
    }

    /**
     * For example, flags [true, false, false] become [false, false, true] after select(2). pos
     * must be within the list, and the view is not redrawn here.
     */
    public void select(int pos) {
        for (int i = 0; i< selected.length; i++ ) {
            selected[i] = false;
        }
        selected[pos] = true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ColumnHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.seldenia_sticker_column, null);
            holder = new ColumnHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.im_sticker_icon);
            convertView.setTag(holder);
        } else {
            holder = (ColumnHolder) convertView.getTag();
        }

        final String url = items.get(position);
        AppController.getInstance().displayImage(url, holder.icon,options);

        // Both branches set a background, so a recycled cell never keeps the previous item's
        // highlight.
        if(selected[position]) {
            convertView.setBackgroundResource(R.color.seldenia_item_selected);
        } else {
            convertView.setBackgroundResource(android.R.color.transparent);
        }

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the column that is already selected does nothing; only a change is
                // reported.
                if(selected[position] == false) {
                    listener.onItemSelected(position);
                }
            }
        });
        return convertView;
    }
}
