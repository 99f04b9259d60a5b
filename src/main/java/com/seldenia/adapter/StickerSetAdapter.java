/*
 * Lists sticker sets with a cover image, a name and an action button, and opens
 * StickerDetailActivity for a set when its row is tapped. getView reuses rows through a ViewHolder
 * tag and binds each one to the set at its position. For a downloaded set, the button deletes the
 * set's cached folder after confirmation and then announces the deletion with a local broadcast
 * carrying the set id. The list is a public field that callers can change, and the list view
 * redraws only after notifyDataSetChanged.
 */
package com.seldenia.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.activity.StickerDetailActivity;
import com.seldenia.database.model.StickerSet;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.seldenia.util.NotifyAction;

import java.io.File;
import java.util.List;

public final class StickerSetAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    public List<StickerSet> stickerSets;
    /**
     * Used to inflate rows, start activities and build the delete dialog, so it must be an
     * Activity; starting an activity from a non-Activity context without the new-task flag throws.
     */
    private Context context;

    public StickerSetAdapter(Context context, List<StickerSet> stickerSets) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.stickerSets = stickerSets;
        this.context = context;
    }

    @Override
    public final int getCount() {
        return stickerSets.size();
    }

    @Override
    public final Object getItem(int i) {
        return stickerSets.get(i);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    private final class ViewHolder {
        ImageView cover;
        TextView name;
        Button downloadButton;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.seldenia_sticker_set_row, null);
            holder.cover = (ImageView) convertView.findViewById(R.id.im_mini_cover);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.downloadButton = (Button) convertView.findViewById(R.id.btn_download);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final StickerSet sticker = stickerSets.get(position);
        // A null miniCover or name skips the update, so a recycled row keeps the image or text of
        // the set it showed before.
        if (sticker.miniCover != null) {
            ImageLoader.getInstance().displayImage(sticker.miniCover, holder.cover);
        }

        if (sticker.name != null) {
            holder.name.setText(sticker.name);
        }

        // Only downloaded sets show the button, labelled delete; for other sets it is hidden and
        // reset to the download label, so a recycled row does not keep the delete text.
        if (sticker.downloaded) {
            holder.downloadButton.setText(R.string.seldenia_delete);
            holder.downloadButton.setVisibility(View.VISIBLE);
        } else {
            holder.downloadButton.setText(R.string.seldenia_download);
            holder.downloadButton.setVisibility(View.GONE);
        }

        // Set again on every bind so it captures this position's sticker; otherwise a recycled row
        // would act on the set it showed before.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!sticker.downloaded) {
                    Intent intent = new Intent(context, StickerDetailActivity.class);
                    intent.putExtra("sticker_set", sticker);
                    context.startActivity(intent);
                } else {
                    // Deletion asks for confirmation first; cancel only closes the dialog because
                    // its listener is null.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.seldenia_delete_sticker_set);
                    builder.setNegativeButton(R.string.seldenia_cancel, null);

                    builder.setPositiveButton(R.string.seldenia_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // The set's folder under the ".sticker" cache folder, named
                                    // by the set id.
                                    String path = new File(SeldeNiaUtils.getCacheSubDir(context, ".sticker"), String.valueOf(sticker.id)).getPath();
                                    // On success, hasNewFeeds is set and DONE_DELETE_STICKER is
                                    // sent through LocalBroadcastManager, so only receivers in
                                    // this app process get it, with the deleted set's id under the
                                    // id key; a failed delete shows a toast and broadcasts
                                    // nothing.
                                    if (SeldeNiaUtils.deleteRecursively(new File(path))) {
                                        AppState.hasNewFeeds = true;

                                        Intent intent = new Intent(
                                                NotifyAction.DONE_DELETE_STICKER.getKey());
                                        intent.putExtra("id", sticker.id);
                                        LocalBroadcastManager
                                                .getInstance(context)
                                                .sendBroadcast(intent);
                                    } else {
                                        SeldeNiaUtils.showCenteredToast(context,
                                                context.getString(R.string.seldenia_del_sticker_fail));
                                    }
                                }
                            });

                    builder.create().show();
                }
            }
        });

        // Tapping the row outside the button opens the detail screen for the set, whether or not
        // it is downloaded.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(context, StickerDetailActivity.class);
                intent.putExtra("sticker_set", sticker);
                context.startActivity(intent);
            }
        });

        return convertView;
    }
}
