/*
 * Binds a list of GalleryImage items to grid cells, each showing a thumbnail and a selection
 * checkbox. Cells are recycled through a ViewHolder kept in the view tag. Thumbnails come from
 * BitmapCache, keyed by a cache file path, and on a miss a ThumbnailLoader is started with the
 * image's source path. Taps on the select overlay and on the image go to the listener along with
 * the cell's position.
 */
package com.seldenia.extralibs.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.seldenia.R;
import com.seldenia.util.SeldeNiaUtils;

import java.io.File;
import java.util.ArrayList;

public final class PhotoGridAdapter extends BaseAdapter {
    private final class ViewHolder {
        ImageView imageView;
        CheckBox checkBox;
        View selectView;
    }

    private Context context;
    private LayoutInflater inflater;

    /**
     * The caller's list is kept by reference, so changes the caller makes show up when the grid
     * next binds its cells.
     */
    public ArrayList<GalleryImage> photos;
    private OnPhotoActionListener listener;

    public interface OnPhotoActionListener {
        void onCheckClick(int position);
        void onImageClick(int position);
    }

    public PhotoGridAdapter(Context context, ArrayList<GalleryImage> photos, OnPhotoActionListener listener) {
        this.context = context;
        this.photos = photos;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.listener = listener;
    }

    public final int getCount() {
        return this.photos.size();
    }

    public final Object getItem(int position) {
        return this.photos.get(position);
    }

    /**
     * The id is just the position, so ids change when the list is reordered.
     */
    public final long getItemId(int position) {
        return position;
    }

    public final boolean isSelected(int position) {
        return this.photos.get(position).isSelected();
    }

    public final View getView(final int position, View view, ViewGroup viewGroup) {
        GalleryImage galleryImage = this.photos.get(position);
        ViewHolder holder = null;

        if (view == null) {
            view = this.inflater.inflate(R.layout.seldenia_gung_item_photo, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.imv_photo);
            holder.checkBox = (CheckBox) view.findViewById(R.id.cb_select);
            holder.selectView = view.findViewById(R.id.v_select);
            // The checkbox is hidden only when a cell is first inflated, so the mode read here
            // stays with that view through recycling.
            if (GallerySession.mode == GalleryMode.VIEW) {
                holder.checkBox.setVisibility(View.GONE);
            }

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The checked state is set on every bind because a recycled cell may still show another
        // photo's state.
        holder.checkBox.setChecked(galleryImage.isSelected());
        ImageView imageView = holder.imageView;
        try {
            String id = galleryImage.getId();
            // The cache key is the path of IMG_<id>.jpg inside the .gallery_cache folder, not the
            // image's own path. For example, id 42 gives .gallery_cache/IMG_42.jpg.
            File file = new File(SeldeNiaUtils.getCacheSubDir(context, ".gallery_cache"), "IMG_"+id+".jpg");

            String path = file.getPath();

            BitmapCache.init(this.context);

            // Use the cached thumbnail if present, otherwise load it in the background.
            Bitmap bitmap = BitmapCache.get(path);
            if(bitmap == null) {
                // On a miss, the loader gets this cell's ImageView and the image's source path,
                // with forceReload set each time.
                ThumbnailLoader loadBitmap = new ThumbnailLoader(context, imageView);
                loadBitmap.forceReload = true;
                loadBitmap.execute(galleryImage.getPath());
            } else {
                imageView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Listeners are set on every bind, not only at inflation, so a recycled cell reports its
        // current position.
        holder.selectView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                listener.onCheckClick(position);
            }
        });

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                listener.onImageClick(position);
            }
        });

        return view;
    }
}
