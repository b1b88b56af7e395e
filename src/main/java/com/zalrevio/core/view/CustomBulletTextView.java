/*
 * Draws each laid-out line of its text with a fixed-color bullet in front, at the text's current
 * size, followed by that line's text shifted right by the width of the bullet and a space.
 */
package com.zalrevio.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomBulletTextView extends AppCompatTextView {
    private final Context context;
    private final int bulletColor = 0xFF266EFF;
    private final Paint bulletPaint;

    public CustomBulletTextView(Context context) {
        this(context, null);
    }

    public CustomBulletTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomBulletTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        bulletPaint = new Paint();

    }

    /**
     * Everything is painted here rather than by super.onDraw, so each layout line, wrapped ones
     * included, gets its own bullet at the left compound padding.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int lineCount = getLineCount();
        int left = getCompoundPaddingLeft();
        Paint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());

        for (int i = 0; i < lineCount; i++) {
            // getLineBounds returns the line's baseline, which bullet and text share so they
            // align.
            int baseline = getLineBounds(i, null);
            bulletPaint.setColor(bulletColor);
            // Set on every line so that a change in text size also resizes the bullet.
            bulletPaint.setTextSize(textPaint.getTextSize());
            canvas.drawText("•", left, baseline, bulletPaint);
            // The line's text, with its newline stripped, starts after its bullet and a space, on
            // the same baseline.
            canvas.drawText(getText().subSequence(getLayout().getLineStart(i), getLayout().getLineEnd(i)).toString().replace("\n", ""), left + bulletPaint.measureText("• "), baseline, textPaint);
        }
    }
}
