/*
 * Renders a watermark card from a WatermarkConfig as a two-column grid: an optional logo row, a
 * title banner, then groups of key-value rows split by spacers and thin lines. setWatermarkConfig
 * clears the grid and either loads the logo through Glide, adding the rest only after the load
 * succeeds or fails, or adds the content at once. Sizes scale by the config's size and by
 * scaledDensity; opacity sets the alpha of the title, line and white background. Once content is
 * in place the view resizes against its parent and fires the completion callback.
 */
package com.zalrevio.watermarkcamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zalrevio.watermarkcamera.bean.WatermarkConfig;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.List;

public class WatermarkView extends GridLayout {
    /**
     * Reused on every draw to paint the translucent background.
     */
    private final Paint paint;
    private LinearLayout llLogo;
    /**
     * Top edge of the background rectangle; zero when there is no logo, so the background fills
     * the whole view.
     */
    private int llLogoHeight;
    /**
     * Multiplied by 255 to give an alpha, so 1 gives 255 and 0.5 gives 127.
     */
    private float opacity;

    /**
     * 构造函数
     * <p>
     * new WaterMarkView(this);
     *
     * @param context {@link Context}
     */
    public WatermarkView(Context context) {
        this(context, null);
    }

    /**
     * 构造函数
     * <p>
     * 布局中使用
     *
     * @param context {@link Context}
     * @param attrs   {@link AttributeSet}
     */
    public WatermarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatermarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Column 0 holds keys and column 1 holds values; full-width rows span both.
        setColumnCount(2);
        // ViewGroups skip onDraw by default, and onDraw is needed here for the background.
        setWillNotDraw(false);
        paint = new Paint();
    }

    private WatermarkConfigCallback watermarkConfigCallback;
    
    /**
     * Extra factor on text sizes, paddings and margins; it is only read while views are built.
     */
    private float scaledDensity = 1f;
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The logo height is read at draw time because the logo row is added asynchronously and
        // only has a height after layout.
        if (llLogo != null) {
            llLogoHeight = llLogo.getHeight();
        }
        // With opacity 0.8 the alpha is 204, giving a mostly opaque white area under the logo.
        paint.setARGB((int) (opacity * 255), 255, 255, 255);
        canvas.drawRect(0, llLogoHeight, getWidth(), getHeight(), paint);
    }

    private void addLogoView(WatermarkConfig config, float size) {
        llLogo = new LinearLayout(getContext());
        ImageView imageView = new ImageView(getContext());
        // Logo box is the parent's width times size, with height a fifth of that. For example 1000
        // px at size 0.6 gives 600 x 120. A MATCH_PARENT or WRAP_CONTENT parent width makes the
        // product negative, and a view not yet in a parent has no width to scale, so the image
        // falls back to its original size.
        int width = getParent() == null ? 0 : (int) (((View) getParent()).getLayoutParams().width * size);
        if (width <= 0) {
            width = Target.SIZE_ORIGINAL;
        }
        int height = width / 5;
        if (height <= 0) {
            height = Target.SIZE_ORIGINAL;
        }
        // override sets the target box and fitCenter scales the bitmap to fit inside it keeping
        // its aspect ratio.
        Glide.with(getContext())
                .asBitmap()
                .load(config.getLogoPath())
                .override(width, height)
                .fitCenter()
                .into(new CustomViewTarget<View, Bitmap>(imageView) {

                    @Override
                    protected void onResourceCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // A failed logo load still builds the card, just without the logo row.
                        removeAllViews();
                        addWatermarkContent(config, size);
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // Clears the grid so the logo row and content are rebuilt from scratch
                        // when the bitmap arrives.
                        removeAllViews();
                        imageView.setImageBitmap(resource);
                        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                        lp.width = LayoutParams.WRAP_CONTENT;
                        lp.height = LayoutParams.WRAP_CONTENT;
                        // Row 0 is kept for the logo, row 1 for the title, and item rows start at
                        // 2.
                        lp.rowSpec = GridLayout.spec(0);
                        lp.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        lp.columnSpec = GridLayout.spec(0, 2, 1);
                        llLogo.addView(imageView);
                        addView(llLogo, lp);
                        addWatermarkContent(config, size);
                    }
                });
    }

    private void addTitleView(String title, float size) {
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        
        // With size 0.6 and scaledDensity 1 the title is 17 × 0.6 = 10.2sp.
        titleView.setTextSize(17 * size * scaledDensity);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(Color.argb((int) (opacity * 255), 44, 92, 247));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        int padding = (int) (QMUIDisplayHelper.dp2px(getContext(), 14) * size * scaledDensity);
        // Vertical padding is truncated to whole pixels before scaledDensity: 7dp at 3x density is
        // 21px, times 0.6 is 12.6, truncated to 12, then times 1 gives 12.
        int paddingV = (int) ((int) (QMUIDisplayHelper.dp2px(getContext(), 7) * size) * scaledDensity);
        titleView.setPadding(padding, paddingV, padding, paddingV);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // Width 0 with weight 1 across both columns stretches the banner over the full grid width.
        lp.width = 0;
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.rowSpec = GridLayout.spec(1);

        lp.columnSpec = GridLayout.spec(0, 2, 1);
        addView(titleView, lp);
    }

    /**
     * 首尾对齐，左侧长度4，右侧长度不定
     *
     * @param srcStr 需要排列的字符串
     * @param count  排列的长度
     */
    private SpannableStringBuilder justifyString(String srcStr, int count) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (TextUtils.isEmpty(srcStr)) {
            return builder;
        }
        char[] chars = srcStr.toCharArray();
        // Strings already at least count characters long, or one character long, have no gap to
        // stretch.
        if (chars.length >= count || chars.length == 1) {
            // 字符数大于排列长度则无需自动排列
            builder.append(srcStr);
            return builder;
        }
        int length = chars.length;
        int last = length - 1;
        float total = count - length;
        // Leftover width is split over the gaps: "姓名" with count 4 has one gap of 2.0 widths, and
        // a three-character key has two gaps of 0.5 each, so full-width keys line up at 4
        // characters.
        float padding = total / last;
        for (int i = 0; i < length; i++) {
            builder.append(chars[i]);
            if (i != last) {
                SpannableString spaceStr = new SpannableString("　");
                // ScaleXSpan widens or narrows the full-width space horizontally by the padding
                // factor.
                spaceStr.setSpan(new ScaleXSpan(padding), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(spaceStr);
            }
        }
        return builder;
    }

    /**
     * 添加Key-Value到表格
     *
     * @param row     行
     * @param key     是否是Key
     * @param content 内容
     */
    private void addElement(int row, boolean key, String content, float size) {
        TextView tvElement = new TextView(getContext());
        tvElement.setTextSize(17 * size * scaledDensity);
        tvElement.setTextColor(Color.BLACK);
        LayoutParams lp = new LayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.rowSpec = GridLayout.spec(row);
        // dp2px(14) at 3x density is 42px; with size 0.6 and scaledDensity 1 the margin is 25px.
        int marginSize = (int) (QMUIDisplayHelper.dp2px(getContext(), 14) * size * scaledDensity);
        if (key) {
            lp.leftMargin = marginSize;
            lp.width = LayoutParams.WRAP_CONTENT;
            lp.columnSpec = GridLayout.spec(0);
            // Keys are justified to four characters before the colon so the value column starts at
            // the same place on every row.
            tvElement.setText(justifyString(content, 4).append(": "));
        } else {
            lp.rightMargin = marginSize;
            // Width 0 with weight 1 makes the value take whatever width the key column leaves.
            lp.width = 0;
            lp.columnSpec = GridLayout.spec(1, 1.f);
            tvElement.setText(content);
        }
        addView(tvElement, lp);
    }

    private void addDivider(int row, boolean padding, float size) {
        View view = new View(getContext());
        LayoutParams lp = new LayoutParams();
        lp.width = 0;
        lp.rowSpec = GridLayout.spec(row);
        lp.columnSpec = GridLayout.spec(0, 2, 1.f);
        // true gives a transparent 10dp spacer; false gives a 1dp light gray line whose alpha
        // follows opacity.
        if (padding) {
            lp.height = (int) (QMUIDisplayHelper.dp2px(getContext(), 10) * size * scaledDensity);
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            lp.height = (int) (QMUIDisplayHelper.dp2px(getContext(), 1)* size * scaledDensity);
            view.setBackgroundColor(Color.argb((int) (opacity * 255), 240, 240, 240));
        }
        addView(view, lp);
    }

    public void setWatermarkConfig(WatermarkConfig config) {
        removeAllViews();
        // Resetting the logo state makes onDraw start the background at the top until a new logo
        // row exists.
        llLogo = null;
        llLogoHeight = 0;
        float size = config.getSize();
        opacity = config.getOpacity();
        if (!TextUtils.isEmpty(config.getLogoPath())) {
            addLogoView(config, size);
        } else {
            addWatermarkContent(config, size);
        }
    }

    private void addWatermarkContent(WatermarkConfig config, float size) {
        int row = 1;
        if (!TextUtils.isEmpty(config.getTitle())) {
            addTitleView(config.getTitle(), size);
        }
        List<List<WatermarkConfig.Item>> configList = config.getItems();
            for (int i = 0; i < configList.size(); i++) {
                List<WatermarkConfig.Item> itemList = configList.get(i);
                addDivider(++row, true, size);
                for (WatermarkConfig.Item item : itemList) {
                    addElement(++row, true, item.getTitle(), size);
                    addElement(row, false, item.getContent(), size);
                }
                addDivider(++row, true, size);
                if (i != configList.size() - 1) {
                    // 列表非末尾 添加背景色
                    addDivider(++row, false, size);
                }
            }


        // This view's width becomes the parent's width times size, the same scale used for the
        // logo. A MATCH_PARENT or WRAP_CONTENT parent is scaled by its laid-out width; before its
        // first layout this view keeps its own width.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && getParent() != null) {
            ViewGroup.LayoutParams parentLp = ((View) getParent()).getLayoutParams();
            if (parentLp != null) {
                // A parent 1000px wide at size 0.6 gives this view 600px.
                int parentWidth = parentLp.width > 0 ? parentLp.width : ((View) getParent()).getWidth();
                if (parentWidth > 0) {
                    lp.width = (int) (parentWidth * size);
                    setLayoutParams(lp);
                }
            }
        }
        // On the logo path this runs only after Glide reports success or failure, so the callback
        // marks the finished card.
        if (watermarkConfigCallback != null) {
            watermarkConfigCallback.onComplete();
        }
    }

    public void setWatermarkConfigCallback(WatermarkConfigCallback watermarkConfigCallback) {
        this.watermarkConfigCallback = watermarkConfigCallback;
    }

    /**
     * Must be set before setWatermarkConfig, since sizes are computed only when views are built.
     */
    public void setScaledDensity(float scaledDensity) {
        this.scaledDensity = scaledDensity;
    }

    public interface WatermarkConfigCallback{
        void onComplete();
    }
}
