// Stand-in for com.xw.repo.BubbleSeekBar (BubbleSeekBar 3.x, not served here): only the members this app
// calls. A horizontal slider between bsb_min and bsb_max (attributes, defaults 0 and 100) that shows its
// value in a bubble while it is dragged and reports changes to its listener like the library does.
package com.xw.repo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.misaza.wemoji.R;

public class BubbleSeekBar extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);
    }

    private float min;
    private float max;
    private float progress;
    private boolean dragging;
    private OnProgressChangedListener listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar);
        min = a.getFloat(R.styleable.BubbleSeekBar_bsb_min, 0f);
        max = a.getFloat(R.styleable.BubbleSeekBar_bsb_max, 100f);
        // Only bsb_min, bsb_max and bsb_progress are read, so the library's other attributes, such
        // as section count, colours and float type, have no effect, and the colours below are
        // fixed.
        progress = Math.max(min, Math.min(max, a.getFloat(R.styleable.BubbleSeekBar_bsb_progress, min)));
        a.recycle();
        density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(3 * density);
        activePaint.setColor(0xFFFF4081);
        activePaint.setStrokeWidth(3 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(min, Math.min(max, progress));
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), getProgressFloat());
            listener.getProgressOnFinally(this, getProgress(), getProgressFloat());
        }
        invalidate();
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public float getProgressFloat() {
        return progress;
    }

    private float thumbRadius() {
        return 8 * density;
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius() * 2;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius() * 2;
    }

    private float progressX() {
        return trackStart() + (progress - min) / (max - min) * (trackEnd() - trackStart());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (44 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - thumbRadius() * 1.5f;
        float x = progressX();
        canvas.drawLine(trackStart(), y, trackEnd(), y, trackPaint);
        canvas.drawLine(trackStart(), y, x, y, activePaint);
        canvas.drawCircle(x, y, dragging ? thumbRadius() * 1.4f : thumbRadius(), activePaint);
        if (dragging) {
            // The bubble is drawn inside this view's own bounds here, while the library shows it
            // in a separate window above the bar.
            float bubbleY = y - thumbRadius() * 3;
            canvas.drawCircle(x, bubbleY, thumbRadius() * 1.6f, activePaint);
            canvas.drawText(String.valueOf(getProgress()), x, bubbleY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || trackEnd() <= trackStart()) {
            return false;
        }
        float fraction = (event.getX() - trackStart()) / (trackEnd() - trackStart());
        fraction = Math.max(0f, Math.min(1f, fraction));
        switch (event.getActionMasked()) {
            // A touch anywhere on the track moves the thumb here, which the library does only with
            // bsb_touch_to_seek set.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                progress = min + fraction * (max - min);
                if (listener != null) {
                    listener.onProgressChanged(this, getProgress(), getProgressFloat());
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (listener != null) {
                    listener.getProgressOnActionUp(this, getProgress(), getProgressFloat());
                    listener.getProgressOnFinally(this, getProgress(), getProgressFloat());
                }
                invalidate();
                return true;
        }
        return false;
    }
}
