/*
 * Feeds a grid of stickers. Each SortKeyItem's letter field is used as the image URI passed to
 * AppController.displayImage. A placeholder emoticon shows while loading, when the load fails, or
 * when the URI is empty. Tapping a cell hands that item to the StickerClickListener given at
 * construction.
 */
package com.seldenia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.seldenia.R;
import com.seldenia.database.model.SortKeyItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.seldenia.util.AppController;

import java.util.List;

public final class StickerAdapter extends BaseAdapter {
    private StickerClickListener listener;
    private List<SortKeyItem> stickers;
    private LayoutInflater inflater;
    /**
     * Loaded stickers are kept in both memory and disk caches and decoded as ARGB_8888, which uses
     * four bytes per pixel.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .showImageForEmptyUri(R.drawable.seldenia_sticker_emoticon)
            .showImageOnFail(R.drawable.seldenia_sticker_emoticon)
            .showImageOnLoading(R.drawable.seldenia_sticker_emoticon)
            .cacheOnDisk(true)
            .build();
    public interface StickerClickListener {
        void onStickerClick(SortKeyItem s);
    }
    /**
     * Kept in the cell's tag so findViewById runs once per inflated cell, not on every bind.
     */
    private final class StickerHolder {
        ImageView icon;
    }

    public StickerAdapter(Context context, List<SortKeyItem> list, StickerClickListener l) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.stickers = list;
        this.listener = l;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int position) {
        return stickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StickerHolder holder;
        if (convertView == null) {
            // Inflating with a null root means the layout_ attributes on the cell's root element
            // are not applied.
            convertView = inflater.inflate(R.layout.seldenia_sticker_cell, null);
            holder = new StickerHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.im_sticker);
            convertView.setTag(holder);
        } else {
            holder = (StickerHolder) convertView.getTag();
        }
        final SortKeyItem s = stickers.get(position);
        AppController.getInstance().displayImage(s.letter, holder.icon,options);
        // Set again on every bind because a recycled cell now shows a different item, captured
        // here as s.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is not null-checked, so one must be supplied to the constructor.
                listener.onStickerClick(s);
            }
        });
        return convertView;
    }
}
