/*
 * Entry screen of the image picker: it lists device images grouped into albums by parent folder
 * and returns the images the user selected. onCreate resets the shared GallerySession from the
 * intent's mode, loads albums from MediaStore and opens the directory screen for a tapped album.
 * Selection happens on that screen. This one reads GallerySession on resume to show the count and
 * the send item, and it finishes with the selection when finishRequested is set or send is chosen.
 * Going back with a selection asks for confirmation before discarding it.
 */
package com.seldenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.seldenia.R;
import com.seldenia.ThemeConfig;
import com.seldenia.extralibs.gallery.Album;
import com.seldenia.extralibs.gallery.AlbumAdapter;
import com.seldenia.extralibs.gallery.GalleryImage;
import com.seldenia.extralibs.gallery.GalleryMode;
import com.seldenia.extralibs.gallery.GallerySession;
import com.seldenia.view.dialog.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class GunGGalleryActivity extends BaseActivity {

	/**
	 * Albums in display order; finishWithSelection walks all of them to gather the selected
	 * images.
	 */
	private ArrayList<Album> albums;

	private GridView gridView;
	AlbumAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.seldenia_gung_gallery);
		getSupportActionBar().setTitle(R.string.seldenia_gallery);

		// Session state is static, so it is reset each time this screen is created. The mode
		// defaults to PREVIEW when the caller passes none.
		GallerySession.mode = getIntent().getIntExtra("mode",
				GalleryMode.PREVIEW);
		GallerySession.currentAlbum = null;
		GallerySession.selectedCount = 0;
		GallerySession.finishRequested = false;

		gridView = (GridView) findViewById(R.id.gv_galery);

		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
					final int position, long id) {
				Intent intent = new Intent(GunGGalleryActivity.this
						.getBaseContext(), GunGDirectoryActivity.class);
				// The album is handed over through the session, not the intent; the directory
				// screen reads currentAlbum in its onCreate.
				GallerySession.currentAlbum = (Album) adapter.getItem(position);
				startActivity(intent);

			}
		});

		albums = loadAlbums();
		adapter = new AlbumAdapter(getBaseContext(), albums);
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onResume() {
		super.onResume();
		// When a directory screen closes with finishRequested set, control comes back here, and
		// resuming turns that request into a result.
		if (GallerySession.finishRequested) {
			finishWithSelection();
		}

		if (GallerySession.selectedCount > 0)
			getSupportActionBar().setSubtitle(
					String.valueOf(GallerySession.selectedCount));
		else
			getSupportActionBar().setSubtitle("");

		if (adapter != null)
			adapter.notifyDataSetChanged();

		invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		// With images selected, back only shows a dialog. OK zeroes the count and calls
		// onBackPressed again, which then takes the else branch and leaves; cancel keeps the
		// selection.
		if (GallerySession.selectedCount > 0) {

			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setMessage(getString(
					R.string.seldenia_discard_image_select,
					GallerySession.selectedCount));
			dialog.setNegativeButton(getString(R.string.seldenia_cancel), null);
			dialog.setPositiveButton(getString(R.string.seldenia_ok),
					new ConfirmDialog.ButtonCallback() {
						@Override
						public final void onClick() {
							GallerySession.selectedCount = 0;
							GunGGalleryActivity.this.onBackPressed();
						}
					});
			dialog.show();
		} else {
			finish();
			super.onBackPressed();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.seldenia_menu_send);
		PorterDuffColorFilter colorImage = new PorterDuffColorFilter(
				ThemeConfig.getInstance(this).getIconColor(),
				android.graphics.PorterDuff.Mode.MULTIPLY);
		item.getIcon().setColorFilter(colorImage);
		item.setVisible(false);
		if (GallerySession.selectedCount > 0) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.seldenia_menu_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.seldenia_menu_send) {
			finishWithSelection();
		}
		return true;
	}

	private ArrayList<Album> loadAlbums() {
		ArrayList<Album> albumList = new ArrayList<Album>();
		HashMap<String, Album> book = new HashMap<String, Album>();
		try {
			String[] projection = { MediaStore.Images.ImageColumns.DISPLAY_NAME,
					MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
					MediaColumns.DATE_ADDED };
			// The query returns all external images, newest first. A null cursor makes loadAlbums
			// return null instead of a list.
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (cursor == null)
				return null;

			try {
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
				String path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				String date = cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.DATE_ADDED));
				String dirPath = null;
				// dirPath is the album key. Images with no path go to Other, and images whose file
				// no longer exists get no key and are skipped below.
				if (path == null) {
					dirPath = "Other";
				} else {
					File file = new File(path);
					if (file.exists()) {
						dirPath = file.getParent();
					}
				}

				// An existing file's album is named after its parent folder:
				// /sdcard/DCIM/Camera/a.jpg gives the name Camera, with dirPath
				// /sdcard/DCIM/Camera.
				String albumName;
				if (path != null) {
					File file = new File(path);
					if (file.exists()) {
						albumName = file.getParentFile().getName();
					} else {
						albumName = path.substring(0, path.lastIndexOf("/"));
						if (albumName.indexOf("/") > 0) {
							albumName = albumName.substring(path
									.lastIndexOf("/"));
						} else {
							albumName = "Other";
						}
					}
				} else {
					albumName = "Other";
				}
				// The first image seen for a folder creates its album. Because rows arrive newest
				// first, the album's dateAdded is that of its newest image.
				if (dirPath != null) {
					Album album = book.get(dirPath);
					if (album == null) {
						album = new Album();
						album.path = dirPath;
						album.name = albumName;
						album.dateAdded = date;

						book.put(dirPath, album);
					}
					GalleryImage image = new GalleryImage();
					image.setPath(path);
					image.setName(name);
					image.setSelected(false);
					album.images.add(image);
				}
			}
			} finally {
				// The cursor is closed even when reading a row throws. The outer catch then logs
				// the stack trace, and because addAll is skipped the list stays empty.
				cursor.close();
			}
			albumList.addAll(book.values());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Albums are ordered by dateAdded, descending, compared as strings, so the album holding
		// the latest image comes first.
		Collections.sort(albumList, new Comparator() {
			@Override
			public final int compare(final Object o1, final Object o2) {
				Album data1 = (Album) o1;
				Album data2 = (Album) o2;
				return data2.dateAdded.compareTo(data1.dateAdded);
			}
		});
		return albumList;

	}

	private void finishWithSelection() {
		// The flag is cleared first so that one request is handled only once.
		GallerySession.finishRequested = false;
		Intent i = new Intent();
		// Selected images are gathered from every album, in list order. With none selected the
		// caller gets RESULT_CANCELED and no extra.
		if (GallerySession.selectedCount > 0) {
			ArrayList<GalleryImage> listSelected = new ArrayList<GalleryImage>();
			Iterator<Album> itr = albums.iterator();
			while (itr.hasNext()) {
				Album album = itr.next();
				for (GalleryImage p : album.images) {
					if (p.isSelected()) {
						listSelected.add(p);
					}
				}
			}
			i.putExtra("listImageSelected", listSelected);
			setResult(Activity.RESULT_OK, i);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		GunGGalleryActivity.this.finish();
	}
}
