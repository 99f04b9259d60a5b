/*
 * A touch drawing surface that records each gesture as a Stroke and repaints the whole stroke list
 * on every draw. onTouchEvent builds a stroke from touch down to touch up using the current shape
 * type, path and paint. The color, size and erase setters change the paint that the current or
 * next stroke uses. At touch up a fresh Path and Paint are made, so finished strokes keep their
 * own objects and later setter calls don't restyle them.
 */
package com.seldenia.extralibs.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GunDrawDrawingView extends View {
    private Bitmap bitmap;
    private int color;
    private boolean drawAble;
    private boolean erasing;

    private Canvas canvas;
    private Paint paint;
    public List<Stroke> strokes;
    public List<Stroke> redoStrokes;
    private Paint bitmapPaint;

    private float brushSize;

    private float lastBrushSize;

    private Path path;

    private int typePolygon;

    /**
     * This is the stroke being drawn. It is created at touch down and updated by move and up
     * events, so those events rely on a down having come first.
     */
    Stroke currentStroke;

    public final class Point2 {
        public float x, y;


        public Point2(float _x, float _y) {
            x = _x;
            y = _y;
        }
    }


    /**
     * One recorded gesture: type picks how onDraw renders it, path holds the freehand points, and
     * start and end hold the first and latest touch positions.
     */
    public final class Stroke {
        public int type;
        public Path path;
        public Paint paint;
        public Point2 start;
        public Point2 end;


        /**
         * Returns the point halfway between start and end, used as the circle centre. For example,
         * start (0,0) and end (6,8) give (3,4).
         */
        public Point2 getMidpoint() {
            return new Point2((start.x + end.x) / 2.0f, (start.y+end.y)/2.0f);
        }
    }
    public GunDrawDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        color = 0xFF000000;
        erasing = false;
        drawAble = true;
        typePolygon = 0;
        strokes = new ArrayList<Stroke>();
        redoStrokes = new ArrayList<Stroke>();
        brushSize = 20.0f;
        lastBrushSize = brushSize;
        path = new Path();

        // The first paint is opaque black with a raw width of 20 pixels; later sizes from
        // setBrushSize are converted from dp instead.
        configurePaint(color, brushSize);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    // Allocates a new stroke paint with the given color and width.
    private void configurePaint(int color, float width) {
        this.paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width,height,oldw,oldh);

        // Offscreen bitmap and canvas sized to the view.
        bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_4444);
        this.canvas = new Canvas(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke types: 0 = freehand path, 1 = straight line, 2 = rectangle, 3 = circle.
        for (Stroke stroke : strokes) {
            switch (stroke.type) {
                case 0:
                    canvas.drawPath(stroke.path, stroke.paint);
                    break;
                case 1:
                    canvas.drawLine(stroke.start.x, stroke.start.y, stroke.end.x, stroke.end.y, stroke.paint);
                    break;
                case 2:
                    // Corners are sorted so that dragging up or left still draws the rectangle.
                    // For example, start (50,10) and end (20,40) give left 20, top 10, right 50,
                    // bottom 40.
                    float right = stroke.end.x;
                    float left = stroke.start.x;
                    float bottom = stroke.end.y;
                    float top = stroke.start.y;
                    if(left > right){
                        left = stroke.end.x;
                        right = stroke.start.x;
                    }
                    if(top > bottom){
                        top = stroke.end.y;
                        bottom = stroke.start.y;
                    }

                    canvas.drawRect(left,top,right,bottom, stroke.paint);
                    break;
                case 3:
                    // The diameter is the distance from start to end, centred on their midpoint.
                    // For example, start (0,0) and end (6,8) give radius 5 at (3,4).
                    canvas.drawCircle(stroke.getMidpoint().x
                                    , stroke.getMidpoint().y
                                    ,(float)Math.sqrt((stroke.start.x - stroke.end.x) * (stroke.start.x - stroke.end.x)
                            + (stroke.start.y - stroke.end.y)  * (stroke.start.y - stroke.end.y)
                    ) / 2
                            , stroke.paint);
                    break;
            }
        }

    }

    // Touch events record strokes from touch down to touch up and redraw the view.
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        float x = 0.0f;
        float y = 0.0f;


        x = event.getX();
        y = event.getY();
        if(drawAble){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture drops any redo history. The shared path is reset and reused to
                    // hold this stroke's points.
                    redoStrokes.clear();
                    path.reset();
                    path.moveTo(x,y);
                    currentStroke = new Stroke();
                    currentStroke.path = path;
                    currentStroke.paint = paint;
                    currentStroke.type = typePolygon;
                    currentStroke.start = new Point2(x,y);
                    currentStroke.end = new Point2(x,y);
                    strokes.add(currentStroke);
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    // A fresh Path and Paint are made for the next stroke, so the one just
                    // finished keeps its own. The new paint is white while erasing, otherwise the
                    // chosen color, with the current brush width.
                    path = new Path();;
                    configurePaint(erasing ? Color.WHITE : color,brushSize);

                    currentStroke.path.lineTo(x,y);
                    currentStroke.end = new Point2(x,y);
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    currentStroke.path.lineTo(x,y);
                    currentStroke.end = new Point2(x,y);
                    invalidate();
                    break;

                default:
                    // Other actions, such as a cancel, are not consumed.
                    return false;
            }
        }
        // When drawing is disabled, events still reach this point and are reported as handled
        // without adding strokes.
        invalidate();
        return true;

    }

    public int getTypePolygon() {
        return typePolygon;
    }

    public void setTypePolygon(int typePolygon) {
        this.typePolygon = typePolygon;
    }

    // Set the paint color using a color string. Note that the alpha
// component must come first, e.g. #FFFF0000 for opaque red.
    public void setColor(final String hex) {
        invalidate();
        // parseColor throws IllegalArgumentException for a string it cannot read, which leaves
        // color and paint unchanged.
        color = Color.parseColor(hex);
        paint.setColor(color);

    }

    public void setBrushSize(float size){
        // size is in dp and is converted to pixels for the display density. The width applies to
        // the in-progress stroke during a gesture, otherwise to the next stroke.
        brushSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
        paint.setStrokeWidth(brushSize);
    }

    public void setLastBrushSize(float lastSize){
        // The value is stored as given, with no dp conversion, and is not applied to any paint.
        lastBrushSize=lastSize;
    }

    public float getLastBrushSize(){
        return lastBrushSize;
    }


    public void setErase(boolean isErase){
        erasing=isErase;
        // Erasing paints over strokes in white rather than clearing pixels; turning it off
        // restores the last color that was set.
        if(erasing) paint.setColor(Color.WHITE);
        else paint.setColor(color);
    }


    // Enables or disables drawing.
    public void setDrawAble(boolean useDraw) {
        drawAble = useDraw;
    }
}
