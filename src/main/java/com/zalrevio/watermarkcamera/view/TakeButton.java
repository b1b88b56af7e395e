/*
 * Draws the shutter as a filled circle whose colour follows the stored mode, and hands the mode to
 * its listener on a click. setMode stores the mode and redraws, while the click wrapper reads the
 * field only when tapped, so a mode change after registering is still what gets reported.
 */
package com.zalrevio.watermarkcamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The shutter: white for a picture, red for a video. A click reports the current mode.
 */
public class TakeButton extends View {

    public enum Mode {
        PICTURE, VIDEO
    }

    public interface OnTakeButtonClickListener {
        void onClick(Mode mode);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Mode mode = Mode.PICTURE;

    public TakeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        invalidate();
    }

    public void setOnTakeButtonClickListener(OnTakeButtonClickListener listener) {
        setOnClickListener(v -> listener.onClick(mode));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(mode == Mode.VIDEO ? Color.RED : Color.WHITE);
        // The radius is half the shorter side, so the circle touches the narrower edges; e.g. a
        // 120 by 80 view gives radius 40 at (60, 40).
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
