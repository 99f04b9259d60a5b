/*
 * Shows one album's images in a grid and lets the user select them, keeping the running count in
 * the shared GallerySession. The album comes from GallerySession.currentAlbum, which the gallery
 * screen sets before starting this one; without it this screen closes at once. Each selection
 * change updates the adapter's photo, the album's checkedCount and the session count, then
 * refreshes the subtitle and the send menu item. Finishing with a selection sets finishRequested
 * so the gallery screen can return the result when it resumes.
 */
package com.seldenia.activity;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.Toast;

import com.seldenia.R;
import com.seldenia.ThemeConfig;
import com.seldenia.extralibs.gallery.Album;
import com.seldenia.extralibs.gallery.GalleryMode;
import com.seldenia.extralibs.gallery.GallerySession;
import com.seldenia.extralibs.gallery.PhotoGridAdapter;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.seldenia.util.AppController;

public class GunGDirectoryActivity extends BaseActivity implements
		PhotoGridAdapter.OnPhotoActionListener {

	private GridView gridView;
	private PhotoGridAdapter adapter;
	private Album album;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seldenia_gung_directory);

		album = GallerySession.currentAlbum;
		if (album == null) {
			finish();
			return;
		}
		if (album.name != null) {
			getSupportActionBar().setTitle(album.name);
		}

		gridView = (GridView) findViewById(R.id.gv_galery);
		// With both flags false, image loading is not paused during scroll or fling.
		gridView.setOnScrollListener(new PauseOnScrollListener(AppController
				.getInstance(), false, false, null));
		adapter = new PhotoGridAdapter(getBaseContext(), album.images, this);
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.seldenia_menu_send);
		PorterDuffColorFilter colorImage = new PorterDuffColorFilter(
				ThemeConfig.getInstance(this).getIconColor(),
				android.graphics.PorterDuff.Mode.MULTIPLY);
		item.getIcon().setColorFilter(colorImage);
		item.setVisible(false);
		// The send item is shown only while at least one image is selected; invalidateOptionsMenu
		// in onCheckClick makes this check run again.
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
			GallerySession.finishRequested = true;
			GunGDirectoryActivity.this.finish();
		}
		return true;
	}

	@Override
	public final void onImageClick(int position) {
		if (GallerySession.mode == GalleryMode.PREVIEW) {

			String pathFile = album.images.get(position).getPath();
			Intent intent = new Intent(this, ReviewPhotoActivity.class);
			intent.putExtra("path_ext", "file:///" + pathFile);
			intent.putExtra("path", pathFile);
			startActivity(intent);
		} else if (GallerySession.mode == GalleryMode.SINGLE) {
			onCheckClick(position);
			GallerySession.finishRequested = true;
			GunGDirectoryActivity.this.finish();
		}
	}

	@Override
	public final void onCheckClick(int position) {
		// At the limit only taps that unselect are allowed: with MAX_SELECTION images chosen,
		// tapping a new one shows a toast and changes nothing.
		if (GallerySession.selectedCount == GalleryMode.MAX_SELECTION
				&& !adapter.isSelected(position)) {
			Toast.makeText(getBaseContext(),
					R.string.seldenia_max_image_select,
					Toast.LENGTH_LONG).show();
		} else {
			if (!adapter.isSelected(position)) {
				album.checkedCount++;
				// finish() does not stop this method, so the count and flag updates below still
				// run before the screen closes.
				if (GallerySession.mode == GalleryMode.SINGLE) {
					GallerySession.finishRequested = true;
					GunGDirectoryActivity.this.finish();
				}
			} else {
				album.checkedCount--;
			}
			// isSelected is the new state, the inverse of the current one. An unselected photo
			// with 2 already chosen becomes selected and the count goes to 3. The count never
			// drops below zero.
			boolean isSelected = adapter.photos.get(position).isSelected() == false;
			if (isSelected) {
				GallerySession.selectedCount++;
			} else {
				if (GallerySession.selectedCount > 0)
					GallerySession.selectedCount--;
			}
			adapter.photos.get(position).setSelected(isSelected);
			adapter.notifyDataSetChanged();
		}
		if (GallerySession.selectedCount > 0) {
			getSupportActionBar().setSubtitle(
					String.valueOf(GallerySession.selectedCount));
		} else {
			getSupportActionBar().setSubtitle("");
		}
		invalidateOptionsMenu();
	}

}
