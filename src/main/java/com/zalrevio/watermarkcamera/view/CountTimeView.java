/*
 * Shows a rounded dark pill with elapsed or remaining time and a dot that switches between red and
 * grey each second. A Timer thread changes seconds by one per tick, flips the dot and asks for a
 * redraw, so the count is read by onDraw on the UI thread. stopCountTime cancels the timer and
 * hides the view, so a start call must come first.
 */
package com.zalrevio.watermarkcamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class CountTimeView extends View {

    private long seconds = 0;
    private Timer timer;
    private final Paint paint = new Paint();
    private boolean changeDotColor = true;
    private RectF rectF;
    public CountTimeView(Context context) {
        this(context, null);
    }

    public CountTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startCountTime() {
        setVisibility(VISIBLE);
        seconds = 0;
        // The first tick comes after one second and repeats every second; postInvalidate is used
        // because ticks run off the UI thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                postInvalidate();
                changeDotColor = !changeDotColor;
                seconds++;
            }
        }, 1000, 1000);
    }

    public void startCountdownTime(long seconds) {
        setVisibility(VISIBLE);
        this.seconds = seconds;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                postInvalidate();
                changeDotColor = !changeDotColor;
                CountTimeView.this.seconds--;
            }
        }, 1000, 1000);
    }

    public long getSeconds() {
        return seconds;
    }

    public void stopCountTime() {
        timer.cancel();
        timer = null;
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        int w = getWidth();
        // 抗锯齿
        paint.setAntiAlias(true);
        // 设置填充色
        paint.setColor(0x80000000);
        // 设置画笔为空线
        paint.setStyle(Paint.Style.STROKE);
        // 设置笔刷宽度
        paint.setStrokeWidth(5);
        // 设置填充
        paint.setStyle(Paint.Style.FILL);
        // 设置圆角
        if (rectF == null) {
            // The rectangle is sized at the first draw and kept, so later size changes do not
            // resize the pill.
            rectF = new RectF(0, 0, w, h);
        }
        // 基本闭合图形（圆角矩形）
        canvas.drawRoundRect(rectF, 60, 60, paint);

        paint.setColor(Color.WHITE);//画笔颜色
        paint.setTextSize(40);//字体大小
        paint.setTextAlign(Paint.Align.CENTER);//书写样式
        Paint.FontMetrics fontMetrics=paint.getFontMetrics();
        // The distance from the vertical centre to the baseline that centres the text's height on
        // the pill.
        float baseline = ((fontMetrics.bottom-fontMetrics.top)/2-fontMetrics.bottom);//基准线
        canvas.drawText(secondConvertHourMinSecond(seconds), rectF.centerX(), rectF.centerY()+baseline,paint);

        paint.setColor(changeDotColor ? Color.RED : Color.GRAY);
        // The dot sits a quarter of the width from the left, less 20 px, and is vertically
        // centred.
        canvas.drawCircle(rectF.centerX()/2 - 20, h / 2f, 8f, paint);
    }

    public String secondConvertHourMinSecond(Long second) {
        // Zero, negative or null values all show 00:00, so a countdown past zero keeps showing
        // 00:00.
        if (second == null || second <= 0) {
            return "00:00";
        }
        String time = "";
        // Hours appear only when there is at least one: 59 gives 00:59, and 3725 gives 01:02:05.
        Long h = second / 3600;
        if (h > 0) {
            time += h < 10 ? "0" + h : h;
            time += ":";
        }
        Long m = second % 3600 / 60;
        time += m < 10 ? "0" + m : m;

        time += ":";

        Long s = second % 60;
        time += s < 10 ? "0" + s : s;
        return time;
    }

}
