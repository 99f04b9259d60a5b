/*
 * Backs a grid by index into the albums list it was given. getView binds one folder into a
 * recycled cell and takes the cover from BitmapCache, or from a ThumbnailLoader when the cache
 * misses.
 */
package com.seldenia.extralibs.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;

import java.util.ArrayList;

/**
 * Grid of the gallery folders: the newest picture as cover, the folder name and how many of its
 * pictures are chosen out of all.
 */
public class AlbumAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<Album> albums;

    public AlbumAdapter(Context context, ArrayList<Album> albums) {
        this.context = context;
        // A null list becomes an empty one, so the grid shows nothing.
        this.albums = albums != null ? albums : new ArrayList<Album>();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.seldenia_gung_item_album, null);
        }
        Album album = albums.get(position);
        ImageView cover = (ImageView) view.findViewById(R.id.imv_album);
        TextView name = (TextView) view.findViewById(R.id.tv_album_name);
        TextView count = (TextView) view.findViewById(R.id.tv_album_count);
        name.setText(album.name);
        // For example, 3 chosen out of 12 shows "3/12", and none chosen shows "12".
        if (album.checkedCount > 0) {
            count.setText(album.checkedCount + "/" + album.images.size());
        } else {
            count.setText(String.valueOf(album.images.size()));
        }
        // Cleared first so that a recycled cell never keeps the previous folder's cover while the
        // new one loads.
        cover.setImageBitmap(null);
        if (album.images.size() > 0) {
            String path = album.images.get(0).getPath();
            // Only the first call creates the cache; later calls return at once.
            BitmapCache.init(context);
            Bitmap bitmap = BitmapCache.get(path);
            if (bitmap != null) {
                // Clearing the tag makes a loader still running for this cell's earlier folder
                // skip its result, because ThumbnailLoader sets the image only while the tag is
                // itself.
                cover.setTag(null);
                cover.setImageBitmap(bitmap);
            } else {
                // The loader's constructor tags the view with itself, so only the newest loader
                // for this cell may fill it.
                new ThumbnailLoader(context, cover).execute(path);
            }
        }
        return view;
    }
}
