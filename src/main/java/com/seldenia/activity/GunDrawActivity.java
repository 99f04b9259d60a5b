/*
 * Hosts a drawing fragment under a themed action bar and returns the saved picture to the caller.
 * onCreate picks a cache file name, adds the fragment and wires the buttons: undo and redo move
 * strokes between the drawing view's two lists, clear swaps in a fresh fragment, home cancels, and
 * send saves and returns a SavedDrawing. Every handler acts on the drawFragment field, so that
 * field must be reassigned whenever the fragment is replaced.
 */
package com.seldenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.seldenia.R;
import com.seldenia.ThemeConfig;
import com.seldenia.extralibs.draw.DrawStorage;
import com.seldenia.extralibs.draw.GunDrawDrawingView;
import com.seldenia.extralibs.draw.GunDrawFragment;
import com.seldenia.extralibs.draw.SavedDrawing;
import com.seldenia.util.SeldeNiaUtils;

import java.io.File;

/**
 * Gun draw photo activity
 * 
 */
public class GunDrawActivity extends FragmentActivity {
	/**
	 * Current drawing fragment. Undo, redo and send read it at click time, and clear replaces it.
	 */
	GunDrawFragment drawFragment;
	public ImageView colorImage;
	private View undoButton, redoButton, clearButton;
	public View sendButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seldenia_gun_draw_activity);

		// Declare img button
		findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GunDrawActivity.this.setResult(Activity.RESULT_CANCELED);
				GunDrawActivity.this.finish();

			}

		});

		// Send button
		sendButton = (View) findViewById(R.id.btn_send);
		sendButton.setVisibility(View.VISIBLE);
		sendButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A null path keeps the activity open and sets no result. On success the
						// result carries the saved file's path as filePath and DrawStorage.savedPath
						// as fileName.
						String path = drawFragment.saveDrawing();
						if (path != null) {
							SavedDrawing d = new SavedDrawing();
							d.filePath = path;
							d.fileName = DrawStorage.savedPath;
							Intent i = new Intent();
							i.putExtra("image", d);
							setResult(Activity.RESULT_OK, i);
							GunDrawActivity.this.finish();
						}
					}

				});

		undoButton = (View) findViewById(R.id.btn_undo);

		redoButton = (View) findViewById(R.id.btn_redo);

		clearButton = (View) findViewById(R.id.btn_clear);

		colorImage = (ImageView) findViewById(R.id.im_color);

		ImageView im_back = (ImageView) findViewById(R.id.im_back);
		ImageView im_clear = (ImageView) findViewById(R.id.im_clear);
		ImageView im_undo = (ImageView) findViewById(R.id.im_undo);
		ImageView im_redo = (ImageView) findViewById(R.id.im_redo);
		ImageView im_send = (ImageView) findViewById(R.id.im_send);
		View v_actionbar = (View) findViewById(R.id.v_actionbar);
		// One MULTIPLY filter tints all five action icons with the theme's icon color, and the bar
		// behind them takes the theme's header color.
		PorterDuffColorFilter colorimage = new PorterDuffColorFilter(
				ThemeConfig.getInstance(this).getIconColor(),
				android.graphics.PorterDuff.Mode.MULTIPLY);
		im_back.setColorFilter(colorimage);
		im_clear.setColorFilter(colorimage);
		im_undo.setColorFilter(colorimage);
		im_redo.setColorFilter(colorimage);
		im_send.setColorFilter(colorimage);
		v_actionbar.setBackgroundColor(ThemeConfig.getInstance(this)
				.getHeaderColor());

		undoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GunDrawDrawingView view = drawFragment.drawingView;
				GunDrawActivity activity = drawFragment.activity;
				// An empty stroke list leaves nothing to undo. Otherwise the last stroke moves
				// onto redoStrokes so redo can restore it, and invalidate redraws the view without
				// it.
				if (view.strokes.size() > 0) {
					view.redoStrokes.add(view.strokes.remove(view.strokes
							.size() - 1));
					view.invalidate();
				}
				// The send button is made visible after every undo press, even when there was
				// nothing to undo.
				activity.sendButton.setVisibility(View.VISIBLE);
			}
		});

		redoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GunDrawDrawingView view = drawFragment.drawingView;
				// Redo pops the most recently undone stroke back, in stack order: strokes [A, B,
				// C] undone twice gives redoStrokes [C, B], and one redo returns B, giving [A, B].
				if (view.redoStrokes.size() > 0) {
					view.strokes.add(view.redoStrokes
							.remove(view.redoStrokes.size() - 1));
					view.invalidate();
				}
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing drops the old fragment and its strokes by replacing it with a new one.
				// Reassigning drawFragment keeps undo, redo and send pointed at the fragment now
				// on screen.
				drawFragment = new GunDrawFragment();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_frame, drawFragment).commit();

			}
		});

		// The timestamp is both the base of the cache file name and the fileName that send
		// returns; a savedPath of 123 gives 123.jpg in the draw cache subdirectory. These static
		// fields are set before the fragment is added.
		DrawStorage.savedPath = String.valueOf(System.currentTimeMillis());
		DrawStorage.savedFile = new File(
				SeldeNiaUtils.getCacheSubDir(getBaseContext(), "draw"),
				DrawStorage.savedPath + ".jpg");

		drawFragment = new GunDrawFragment();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.content_frame, drawFragment).commit();
	}

}
