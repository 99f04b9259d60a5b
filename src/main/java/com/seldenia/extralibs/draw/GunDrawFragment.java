/*
 * Runs the drawing toolbar: four tool buttons and four shape buttons swap icons, show or hide the
 * brush-size panel and color grid, and switch drawingView between pen and eraser. The fragment
 * keeps the current color as colorHex and the brush size in dp, and only enablePen and
 * enableEraser push them into drawingView. Color taps from ColorAdapter arrive in onColorChanged,
 * and brush-size changes come from the seek bar. The drawing view's touch listener re-applies the
 * current mode on every touch, so a new color or size takes effect on the next stroke. saveDrawing
 * renders drawingView to a bitmap, saves it through BitmapSaver and returns the path stored in
 * DrawStorage.
 */
package com.seldenia.extralibs.draw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.seldenia.R;
import com.seldenia.activity.GunDrawActivity;
import com.seldenia.util.AppState;

public final class GunDrawFragment extends Fragment implements OnColorChangedListener {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity serves as the Context for ColorAdapter and BitmapSaver. onCreate runs
		// before onCreateView, so it is set in time.
		this.context = getActivity();
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is any other activity. onColorChanged
		// needs this reference during onCreateView.
		this.activity = (GunDrawActivity) activity;
	}

	ImageButton brushButton;
	ImageButton colorButton;
	ImageButton penButton;
	ImageButton eraserButton;
	private SeekBar brushSizeSeekBar;
	GridView colorGrid;
	private ImageView brushSizePreview;

	private Context context;
	
	private View polygonPenButton;
	private View polygonLineButton;
	private View polygonSquareButton;
	private View polygonCircleButton;
	
	ImageView polygonPenImage;
	ImageView polygonLineImage;
	ImageView polygonSquareImage;
	ImageView polygonCircleImage;

	/**
	 * Made visible only by the brush button; every other tool hides it.
	 */
	View brushDetailView;

	/**
	 * Always stored as "#RRGGBB" with the alpha dropped.
	 */
	private String colorHex = toHexColor(Color.BLACK);

	/**
	 * Measured in dp: setBrushSize converts it to pixels only for the preview, and drawingView
	 * receives the dp value as is.
	 */
	private static float DEFAULT_BRUSH_SIZE = 10.0f;
	private float brushSize = DEFAULT_BRUSH_SIZE;

	public GunDrawActivity activity;
	public GunDrawDrawingView drawingView;
	
	// 0 = pen, 1 = eraser
	int drawMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.seldenia_gun_draw_fragment,null);

		brushButton = (ImageButton) v.findViewById(R.id.v_brush);
		colorButton = (ImageButton) v.findViewById(R.id.v_color);
		penButton = (ImageButton) v.findViewById(R.id.v_pen);
		eraserButton = (ImageButton) v.findViewById(R.id.v_eraser);
		brushSizeSeekBar = (SeekBar) v.findViewById(R.id.sb_brush_size);
		colorGrid = (GridView) v.findViewById(R.id.gv_color);

		brushDetailView = v.findViewById(R.id.v_brush_detail);

		brushSizePreview = (ImageView) v.findViewById(R.id.imv_brush_size_selected);
		
		polygonPenButton = v.findViewById(R.id.btn_polygon_pen);
		polygonLineButton = v.findViewById(R.id.btn_polygon_line);
		polygonSquareButton = v.findViewById(R.id.btn_polygon_square);
		polygonCircleButton = v.findViewById(R.id.btn_polygon_circle);
		
		polygonPenImage = (ImageView) v.findViewById(R.id.im_polygon_pen);
		polygonLineImage = (ImageView) v.findViewById(R.id.im_polygon_line);
		polygonSquareImage = (ImageView) v.findViewById(R.id.im_polygon_square);
		polygonCircleImage = (ImageView) v.findViewById(R.id.im_polygon_circle);

		drawingView = (GunDrawDrawingView) v.findViewById(R.id.drawing);

		// Must come after brushSizePreview is looked up, because it resizes that view to 10 dp.
		setBrushSize(DEFAULT_BRUSH_SIZE);
		
		int colorSize;
		
		// nine color cells across the screen width
		colorSize = ((AppState.screenSize.x) / 9);
		
		// The same screen-width-over-nine value that ColorAdapter uses, so each swatch cell fills
		// one column.
		colorGrid.setColumnWidth(colorSize);
		
		int defaultColor;

		if (colorHex.equals("#000000")) {
			defaultColor = Color.BLACK;
		} else {
			// parseColor on six hex digits gives a fully opaque int, e.g. "#FF0000" becomes
			// 0xFFFF0000. The adapter compares this value with the palette entries.
			defaultColor = Color.parseColor(colorHex);
		}

		// This fragment is the listener, so swatch taps land in onColorChanged.
		ColorAdapter colorAdapter = new ColorAdapter(context, this,
				defaultColor);

		colorGrid.setAdapter(colorAdapter);
		
		// The four shape buttons differ only in the index passed to setTypePolygon (0 to 3) and in
		// which shape icon gets its "_s" image. Each one also forces pen mode, hides both panels
		// and pushes the current color and size.
		polygonPenButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				drawingView.setTypePolygon(0);
				
				brushButton.setImageResource(R.drawable.seldenia_ng_dr_btn_brush_n);
				colorButton.setImageResource(R.drawable.seldenia_ng_dr_btn_color_n);
				penButton.setImageResource(R.drawable.seldenia_ng_dr_btn_pen_s);
				eraserButton.setImageResource(R.drawable.seldenia_ng_dr_btn_eraser_n);

				drawMode = 0;

				brushDetailView.setVisibility(View.GONE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(true);
				// Comes after setDrawAble so the view draws with the latest color and size, not
				// whatever it held before.
				enablePen();
				
				polygonPenImage.setImageResource(R.drawable.seldenia_polygon_pen_s);
				polygonLineImage.setImageResource(R.drawable.seldenia_polygon_line);
				polygonSquareImage.setImageResource(R.drawable.seldenia_polygon_square);
				polygonCircleImage.setImageResource(R.drawable.seldenia_polygon_circle);
			}
		});
		
		polygonLineButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				drawingView.setTypePolygon(1);
				
				brushButton.setImageResource(R.drawable.seldenia_ng_dr_btn_brush_n);
				colorButton.setImageResource(R.drawable.seldenia_ng_dr_btn_color_n);
				penButton.setImageResource(R.drawable.seldenia_ng_dr_btn_pen_s);
				eraserButton.setImageResource(R.drawable.seldenia_ng_dr_btn_eraser_n);

				drawMode = 0;

				brushDetailView.setVisibility(View.GONE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(true);
				enablePen();
				
				polygonPenImage.setImageResource(R.drawable.seldenia_polygon_pen);
				polygonLineImage.setImageResource(R.drawable.seldenia_polygon_line_s);
				polygonSquareImage.setImageResource(R.drawable.seldenia_polygon_square);
				polygonCircleImage.setImageResource(R.drawable.seldenia_polygon_circle);
			}
		});
		
		polygonSquareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				drawingView.setTypePolygon(2);
				
				brushButton.setImageResource(R.drawable.seldenia_ng_dr_btn_brush_n);
				colorButton.setImageResource(R.drawable.seldenia_ng_dr_btn_color_n);
				penButton.setImageResource(R.drawable.seldenia_ng_dr_btn_pen_s);
				eraserButton.setImageResource(R.drawable.seldenia_ng_dr_btn_eraser_n);

				drawMode = 0;

				brushDetailView.setVisibility(View.GONE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(true);
				enablePen();
				
				polygonPenImage.setImageResource(R.drawable.seldenia_polygon_pen);
				polygonLineImage.setImageResource(R.drawable.seldenia_polygon_line);
				polygonSquareImage.setImageResource(R.drawable.seldenia_polygon_square_s);
				polygonCircleImage.setImageResource(R.drawable.seldenia_polygon_circle);
			}
		});
		
		polygonCircleButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				drawingView.setTypePolygon(3);
				
				brushButton.setImageResource(R.drawable.seldenia_ng_dr_btn_brush_n);
				colorButton.setImageResource(R.drawable.seldenia_ng_dr_btn_color_n);
				penButton.setImageResource(R.drawable.seldenia_ng_dr_btn_pen_s);
				eraserButton.setImageResource(R.drawable.seldenia_ng_dr_btn_eraser_n);

				drawMode = 0;

				brushDetailView.setVisibility(View.GONE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(true);
				enablePen();
				
				polygonPenImage.setImageResource(R.drawable.seldenia_polygon_pen);
				polygonLineImage.setImageResource(R.drawable.seldenia_polygon_line);
				polygonSquareImage.setImageResource(R.drawable.seldenia_polygon_square);
				polygonCircleImage.setImageResource(R.drawable.seldenia_polygon_circle_s);
			}
		});

		// Leaves drawMode unchanged, so the next touch on the canvas brings back the previous pen
		// or eraser.
		brushButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				brushButton.setImageResource(R.drawable.seldenia_ng_dr_btn_brush_s);
				colorButton.setImageResource(R.drawable.seldenia_ng_dr_btn_color_n);
				penButton.setImageResource(R.drawable.seldenia_ng_dr_btn_pen_n);
				eraserButton.setImageResource(R.drawable.seldenia_ng_dr_btn_eraser_n);

				brushDetailView.setVisibility(View.VISIBLE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(false);
			}
		});

		// Like the brush button, this only shows a panel and turns drawing off, and drawMode is
		// kept.
		colorButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				brushButton.setImageResource(R.drawable.seldenia_ng_dr_btn_brush_n);
				colorButton.setImageResource(R.drawable.seldenia_ng_dr_btn_color_s);
				penButton.setImageResource(R.drawable.seldenia_ng_dr_btn_pen_n);
				eraserButton.setImageResource(R.drawable.seldenia_ng_dr_btn_eraser_n);

				brushDetailView.setVisibility(View.GONE);
				colorGrid.setVisibility(View.VISIBLE);
				drawingView.setDrawAble(false);
			}
		});

		penButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				brushButton.setImageResource(R.drawable.seldenia_ng_dr_btn_brush_n);
				colorButton.setImageResource(R.drawable.seldenia_ng_dr_btn_color_n);
				penButton.setImageResource(R.drawable.seldenia_ng_dr_btn_pen_s);
				eraserButton.setImageResource(R.drawable.seldenia_ng_dr_btn_eraser_n);

				drawMode = 0;

				brushDetailView.setVisibility(View.GONE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(true);
				enablePen();
			}
		});

		eraserButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				brushButton.setImageResource(R.drawable.seldenia_ng_dr_btn_brush_n);
				colorButton.setImageResource(R.drawable.seldenia_ng_dr_btn_color_n);
				penButton.setImageResource(R.drawable.seldenia_ng_dr_btn_pen_n);
				eraserButton.setImageResource(R.drawable.seldenia_ng_dr_btn_eraser_s);

				// The eraser leaves colorHex alone, so switching back to the pen restores the last
				// color.
				drawMode = 1;

				brushDetailView.setVisibility(View.GONE);
				colorGrid.setVisibility(View.GONE);
				drawingView.setDrawAble(true);
				enableEraser();
			}
		});

		brushSizeSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// brush size scales from 0 to 30 dp
						float step = 30;

						// Float division because step is a float, e.g. progress 50 of max 100
						// gives 30 * 50 / 100 = 15 dp. Only the preview and the stored size change
						// here; drawingView gets the size on the next touch.
						setBrushSize(step * seekBar.getProgress() / seekBar.getMax());
					}
				});

		// Every touch event re-applies the current mode, which is how a color or size picked in a
		// panel reaches drawingView. Returning false lets the drawing view's own touch handling
		// still receive the event.
		drawingView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (drawMode == 0) {
					brushButton.setImageResource(R.drawable.seldenia_ng_dr_btn_brush_n);
					colorButton.setImageResource(R.drawable.seldenia_ng_dr_btn_color_n);
					penButton.setImageResource(R.drawable.seldenia_ng_dr_btn_pen_s);
					eraserButton.setImageResource(R.drawable.seldenia_ng_dr_btn_eraser_n);

					drawMode = 0;

					brushDetailView.setVisibility(View.GONE);
					colorGrid.setVisibility(View.GONE);
					drawingView.setDrawAble(true);
					enablePen();
				} else if (drawMode == 1) {
					brushButton.setImageResource(R.drawable.seldenia_ng_dr_btn_brush_n);
					colorButton.setImageResource(R.drawable.seldenia_ng_dr_btn_color_n);
					penButton.setImageResource(R.drawable.seldenia_ng_dr_btn_pen_n);
					eraserButton.setImageResource(R.drawable.seldenia_ng_dr_btn_eraser_s);

					drawMode = 1;

					brushDetailView.setVisibility(View.GONE);
					colorGrid.setVisibility(View.GONE);
					drawingView.setDrawAble(true);
					enableEraser();
				}

				return false;
			}
		});

		// Resets colorHex to black and shows the black swatch in the activity; it relies on
		// onAttach having set activity.
		onColorChanged(Color.BLACK);

		return v;
	}

	/**
	 * Sets both the brush size and the last brush size to the same value, so the view's two size
	 * settings stay equal.
	 */
	public final void enablePen() {
		drawingView.setErase(false);
		drawingView.setColor(colorHex);
		drawingView.setBrushSize(brushSize);
		drawingView.setLastBrushSize(brushSize);
	}

	public final void enableEraser() {
		drawingView.setErase(true);
		drawingView.setBrushSize(brushSize);
		drawingView.setLastBrushSize(brushSize);
	}

	/**
	 * Updates only colorHex and the activity's preview image; drawingView picks up the color on
	 * the next enablePen.
	 */
	public final void onColorChanged(int c) {
		colorHex = toHexColor(c);

		// The 30x30 bitmap uses RGB_565, which stores no alpha, so the preview is always opaque.
		Bitmap colorBmp = Bitmap.createBitmap(30, 30, Bitmap.Config.RGB_565);
		colorBmp.eraseColor(c);

		activity.colorImage.setImageBitmap(colorBmp);
	}

	private void setBrushSize(float size) {
		brushSize = size;

		// Converts dp to pixels with the screen density, e.g. 10 dp at density 2.0 gives 20 px;
		// the int cast truncates fractions.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
				getResources().getDisplayMetrics());

		// The cast requires the preview's parent to be a FrameLayout, or it throws
		// ClassCastException.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) brushSizePreview.getLayoutParams();
		params.width = (int) px;
		params.height = (int) px;
		brushSizePreview.setLayoutParams(params);
	}

	private static String toHexColor(int c) {
		// Masking with 0xFFFFFF removes alpha and %06X zero-pads, e.g. 0xFF0000FF becomes
		// "#0000FF".
		String s = String.format("#%06X", 0xFFFFFF & c);
		return s;
	}

	public final String saveDrawing() {

		String path = null;

		try {
			drawingView.setDrawingCacheEnabled(true);
			// The bitmap is made from the cache before the cache is disabled, since disabling it
			// releases the cached image.
			Bitmap b = Bitmap.createBitmap(drawingView.getDrawingCache());
			drawingView.setDrawingCacheEnabled(false);

			BitmapSaver.saveBitmap(context, b);

			// The path comes from the shared static DrawStorage.savedFile, not from a return
			// value. It reflects whatever that field holds after saveBitmap.
			path = DrawStorage.savedFile.getPath();

		} catch (Exception e) {
			// Any failure, including a null savedFile, is printed and leaves path null, so callers
			// must handle a null return.
			e.printStackTrace();
		}

		return path;
	}
}
