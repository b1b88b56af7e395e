package com.zalrevio.core.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.zalrevio.util.ColorUtil;

/**
 * Draws a text watermark on a bitmap.
 */
public class DrawWaterMarkUtils {

    /**
     * Orientation values: 1 is the start (top or left), 2 the centre, 3 the end (bottom or right).
     * Any other value counts as 3, the page's default.
     */
    public static final int ORIENT_START = 1;
    public static final int ORIENT_CENTER = 2;
    public static final int ORIENT_END = 3;

    /**
     * Draws text in place on the (mutable) bitmap: a full-width band in textBackground at the top,
     * middle or bottom (verticalOrient), with the text in textColor left, centred or right
     * (horizontalOrient) inside it. Lines break at "\n" and wrap at the band's width. Colours are
     * "#RRGGBB" or "#AARRGGBB"; an unreadable one falls back to white text on #40000000. Empty
     * text or a null bitmap draws nothing; an immutable bitmap throws IllegalArgumentException.
     */
    @SuppressWarnings("deprecation")
    public static void draw(String text, int verticalOrient, String textColor, int horizontalOrient,
                            String textBackground, Bitmap bitmap) {
        if (bitmap == null || TextUtils.isEmpty(text)) {
            return;
        }
        if (!bitmap.isMutable()) {
            throw new IllegalArgumentException("the bitmap must be mutable");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float textSize = Math.max(12f, Math.min(width, height) / 24f);
        int padding = Math.round(textSize / 2);
        int textWidth = Math.max(1, width - 2 * padding);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ColorUtil.getColor(textColor, Color.WHITE));
        textPaint.setTextSize(textSize);

        Layout.Alignment alignment;
        switch (horizontalOrient) {
            case ORIENT_START:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case ORIENT_CENTER:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            default:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
        }
        StaticLayout layout = new StaticLayout(text, textPaint, textWidth, alignment, 1f, 0f, false);

        int bandHeight = Math.min(height, layout.getHeight() + 2 * padding);
        int top;
        switch (verticalOrient) {
            case ORIENT_START:
                top = 0;
                break;
            case ORIENT_CENTER:
                top = (height - bandHeight) / 2;
                break;
            default:
                top = height - bandHeight;
                break;
        }

        Canvas canvas = new Canvas(bitmap);
        Paint bandPaint = new Paint();
        bandPaint.setStyle(Paint.Style.FILL);
        bandPaint.setColor(ColorUtil.getColor(textBackground, 0x40000000));
        canvas.drawRect(0, top, width, top + bandHeight, bandPaint);

        canvas.save();
        canvas.clipRect(0, top, width, top + bandHeight);
        canvas.translate(padding, top + padding);
        layout.draw(canvas);
        canvas.restore();
    }

}
