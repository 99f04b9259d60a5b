/*
 * Backs a list of attachment rows built from SettingEntry items, where each entry's version picks
 * one of three row looks: a local image thumbnail, a bare add tile, or a named entry. getView
 * inflates a row once, keeps its widgets in a ViewHolder stored as the row's tag, and rebinds them
 * for the current entry on every call. Remove taps go to the OnRemoveListener with the row
 * position, and setItems swaps the backing list and redraws.
 */
package com.seldenia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.database.model.SettingEntry;
import com.seldenia.util.SeldeNiaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public final class FileAttachAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context ctx;
    private List<SettingEntry> items;
    private OnRemoveListener listener;

    public FileAttachAdapter(Context ctx, List<SettingEntry> items, OnRemoveListener listener) {
        super();
        this.ctx = ctx;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.listener = listener;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    public final void setItems(List<SettingEntry> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public final int getViewTypeCount() {
        return 3;
    }

    public interface OnRemoveListener {
        void onRemove(int position);
    }

    private final class ViewHolder {
        ImageView photo;
        TextView title;

        ImageView removeButton;
        ImageView addButton;

        View content;
    }

    @Override
    @SuppressLint("ViewHolder")
    public final View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // child views are looked up once and kept in the tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.seldenia_row_task_file_attach, null);

            holder.photo = (ImageView) convertView.findViewById(R.id.im_photo);
            holder.title = (TextView) convertView.findViewById(R.id.tv_name);

            holder.addButton = (ImageView) convertView.findViewById(R.id.im_add_new);
            holder.removeButton = (ImageView) convertView.findViewById(R.id.im_remove);

            holder.content = convertView.findViewById(R.id.v_content);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SettingEntry entry = items.get(position);
        // Each branch sets all four visibilities because a recycled row keeps whatever state the
        // previous entry left; for example, a version 4 thumbnail row reused for a version 10
        // entry must hide its photo and remove button again.
        switch (entry.version) {
            case 4:
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.GONE);
                holder.photo.setVisibility(View.VISIBLE);
                holder.addButton.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage("file:///" + entry.value, holder.photo);
                break;
            case 10:
                holder.removeButton.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.photo.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.VISIBLE);
                break;
            default:
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.photo.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.VISIBLE);
                holder.title.setText(entry.key);
                break;
        }

        // The listener is replaced on every bind so a reused row reports the position it shows
        // now, not the one it was created for; the listener must be non-null by the time a tap
        // happens.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                listener.onRemove(position);
            }
        });

        return convertView;
    }

}
