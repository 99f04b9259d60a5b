/*
 * A shared default instance draws white initials at 40 px, and newBuilder starts from an
 * instance's values to make variants without changing that instance. generate returns a new
 * Drawable on each call; its paints are set up once, and it draws at whatever bounds it is given.
 */
package com.seldenia.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Makes the letter avatars shown when a contact, group or room has no picture: a round disc in
 * the given colour with the initials centred on it.
 */
public final class AvatarGenerator {
    /**
     * The default that getInstance returns: text size 40 and opaque white initials.
     */
    private static final AvatarGenerator INSTANCE = new AvatarGenerator(40, 0xFFFFFFFF);

    /**
     * Text size of the initials in pixels.
     */
    private final int size;
    /**
     * Colour the initials are drawn in, over the disc.
     */
    private final int background;

    private AvatarGenerator(int size, int background) {
        this.size = size;
        this.background = background;
    }

    public static AvatarGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * The builder copies this instance's values, so build gives a new generator and this one stays
     * as it was.
     */
    public Builder newBuilder() {
        return new Builder(size, background);
    }

    /**
     * A drawable that fills its bounds with a disc of the given colour and the text on it.
     */
    public Drawable generate(final String text, final int color) {
        return new Drawable() {
            // Each drawable owns its paints, so calling setAlpha or setColorFilter on one does not
            // affect another.
            private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            {
                discPaint.setColor(color);
                textPaint.setColor(background);
                textPaint.setTextSize(size);
                textPaint.setFakeBoldText(true);
                textPaint.setTextAlign(Paint.Align.CENTER);
            }

            @Override
            public void draw(Canvas canvas) {
                Rect r = getBounds();
                // The disc uses the shorter side: bounds of 100 x 80 give a radius of 40, centred,
                // and the rest stays transparent.
                float radius = Math.min(r.width(), r.height()) / 2f;
                canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius, discPaint);
                if (text != null && text.length() > 0) {
                    // ascent is negative, so with ascent -30 and descent 8 the baseline sits 11 px
                    // below the centre, which centres the glyphs vertically.
                    float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
                    canvas.drawText(text, r.exactCenterX(), y, textPaint);
                }
            }

            @Override
            public void setAlpha(int alpha) {
                discPaint.setAlpha(alpha);
                textPaint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                discPaint.setColorFilter(colorFilter);
                textPaint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                // Translucent because the corners outside the disc are never drawn.
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    public static final class Builder {
        private int size;
        private int background;

        private Builder(int size, int background) {
            this.size = size;
            this.background = background;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setBackground(int background) {
            this.background = background;
            return this;
        }

        public AvatarGenerator build() {
            return new AvatarGenerator(size, background);
        }
    }
}
