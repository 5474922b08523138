package com.melnovex.qusawiki;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dialog that shows a hue ring around a filled center circle. Touching the ring previews a hue in
 * the center, and a tap that starts and ends inside the center circle confirms it.
 */
class ColorPickerDialog extends Dialog {

    private final OnColorPickedListener listener;
    private final int initialColor;

    public interface OnColorPickedListener {
        void onColorPicked(int color);
    }

    public ColorPickerDialog(Context context, OnColorPickedListener listener, int initialColor)
    {
        super(context);
        this.listener = listener;
        this.initialColor = initialColor;
    }


    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Wraps the caller's listener so that a confirmed pick also closes the dialog. The
        // caller's listener runs first.
        final OnColorPickedListener dialogListener = new OnColorPickedListener() {
            public void onColorPicked(int color) {
                listener.onColorPicked(color);
                dismiss();
            }
        };

        setContentView(new ColorWheelView(getContext(), dialogListener, initialColor));
        setTitle("Pick a Color");
    }

    private static class ColorWheelView extends View {

        private final OnColorPickedListener listener;

        private final Paint ringPaint;
        private final Paint centerPaint;

        private boolean touchingCenter;
        private boolean centerHighlighted;

        private final RectF ovalBounds = new RectF();

        private final int[] hueColors;

        ColorWheelView(Context context, OnColorPickedListener listener, int initialColor)
        {
            super(context);

            this.listener = listener;

            // Seven stops give six equal segments around the ring. Red is both first and last, so
            // the sweep has no seam where it wraps at angle 0.
            hueColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

            // The gradient is centred on the origin because onDraw translates the canvas to the
            // view centre (300, 300) before drawing.
            SweepGradient colorWheelShader = new SweepGradient(0, 0, hueColors, null);
            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setShader(colorWheelShader);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(64);

            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(initialColor);
            centerPaint.setStrokeWidth(5);
        }

        /**
         * Linear blend of one channel, rounded. For example, a=0, b=255, proportion 0.5 gives 0 +
         * round(127.5) = 128.
         */
        private int interpolate(int a, int b, float proportion)
        {
            return (a + Math.round(proportion * (b - a)));
        }

        /*
        Given an array of colors and a value which should be a percentage (0.0 to 1.0),
        it will return a color in the array relative to that percentage.
        But if the percentage falls directly between two colors, it will return a blend of the two.
        */
        private int colorAt(int[] colors, float unit)
        {
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length - 1];
            }

            // Scales unit onto the segments. With 7 colors, unit 0.25 gives p = 1.5, i = 1 and a
            // fraction of 0.5, so colors[1] and colors[2] blend evenly. The early returns keep
            // unit below 1, so i + 1 stays in range.
            float p = unit * (colors.length - 1);
            int i = (int)p;
            p -= i;

            // now p is just the fractional part [0...1) and i is the index
            int c0 = colors[i];
            int c1 = colors[i + 1];
            int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
            int r = interpolate(Color.red(c0), Color.red(c1), p);
            int g = interpolate(Color.green(c0), Color.green(c1), p);
            int b = interpolate(Color.blue(c0), Color.blue(c1), p);

            return Color.argb(a, r, g, b);
        }

        protected void onDraw(Canvas canvas)
        {
            // Stroke is centred on the oval, so the radius is 300 - 32 = 268 and the ring spans
            // 236..300, touching the edge of the 600x600 view.
            float r = 300 - (ringPaint.getStrokeWidth() * 0.5f);
            canvas.translate(300, 300);
            ovalBounds.set(-r, -r, r, r);
            canvas.drawOval(ovalBounds, ringPaint);
            canvas.drawCircle(0, 0, 128, centerPaint);

            if (touchingCenter) {
                // while the center is being touched, draw a ring around it
                int color = centerPaint.getColor();

                // Style and alpha are changed only for the highlight ring. setColor below restores
                // the saved color including its alpha, and FILL is set back for the next draw.
                centerPaint.setStyle(Paint.Style.STROKE);

                // highlight indicates whether the touch is still inside the center circle
                centerPaint.setAlpha(centerHighlighted ? 0xFF : 0x80);

                // draw a ring around the center
                canvas.drawCircle(0, 0, 128 + centerPaint.getStrokeWidth(), centerPaint);
                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(color);
            }
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Fixed size that ignores the measure specs. Every hard-coded 300 (centre) and 128
            // (center radius) in drawing and touch handling depends on this 600x600 size.
            setMeasuredDimension(600, 600);
        }

        public boolean onTouchEvent(MotionEvent event)
        {
            // Distance from the view centre, in the same coordinates as the drawing.
            double dist = Math.sqrt(((event.getX() - 300) * (event.getX() - 300)) + ((event.getY() - 300) * (event.getY() - 300)));
            // 128 is the center radius used when painting
            boolean insideCenter = (dist <= 128);

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // touchingCenter is true when the touch starts inside the center circle
                touchingCenter = insideCenter;
                if (touchingCenter) {
                    // highlighted is true while the touch stays inside the center circle
                    centerHighlighted = true;
                    invalidate();
                    return true;
                }
                // else fall through

            case MotionEvent.ACTION_MOVE:
                // Reached by moves, and by a press outside the center circle, so a press on the
                // ring picks a hue at once.
                if (touchingCenter) {
                    // Redraws only when the touch crosses the edge of the center circle.
                    if (centerHighlighted == insideCenter) {
                        // no change
                        return true;
                    }
                    centerHighlighted = insideCenter;
                } else {
                    // Screen y grows downward, so positive angles run clockwise, the same
                    // direction SweepGradient sweeps. A touch straight below centre gives PI/2,
                    // which maps to unit 0.25. A touch straight above gives -PI/2, which maps to
                    // 0.75.
                    float angle = (float) Math.atan2(event.getY() - 300, event.getX() - 300);
                    // need to turn angle [-PI ... PI] into unit [0....1]
                    float unit = angle / 6.283185f;
                    if (unit < 0) {
                        unit += 1;
                    }
                    centerPaint.setColor(colorAt(hueColors, unit));
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                // The listener fires only when the touch both started and ended inside the center
                // circle. Ring drags never report a color.
                if (touchingCenter) {
                    if (insideCenter) {
                        listener.onColorPicked(centerPaint.getColor());
                    }
                    touchingCenter = false;
                    invalidate();
                }
                return true;
            }
            return true;
        }
    }
}
