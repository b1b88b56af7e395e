/*
 * Builds a title bar by inflating layout_head into this LinearLayout and caching its parts: a
 * title, a left area holding a back image and a label, two right-hand buttons each inside a
 * wrapper layout, and a divider. The constructor runs initView, so every field is bound before any
 * setter can run. Most setters forward one property to one cached view. getRightOneLayout and
 * getRightOneBtn are the only methods that hand out views. setTitle rebuilds the title's placement
 * as RelativeLayout rules. The right-two button shows either text or an image, depending on which
 * setter ran last.
 */
package com.zalrevio.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevio.util.ViewUtil;
import com.zalrevio.ydgcxt.R;

/**
 * 标题栏类,提供多种样式
 */
public class SoftHeadView extends LinearLayout {
    /**
     * Root of the inflated layout. setHeadBackground and setHeadBackgroundResource act on it,
     * while setHeadViewColor colors ralativelayout_header inside it.
     */
    private View mHeadView;
    private TextView mTvTitle;

    private LinearLayout mRightOneLayout;
    private Button mRightOne;
    private LinearLayout mRightTwoLayout;
    private Button mRightTwo;
    private RelativeLayout ralativelayout_header;
    private LinearLayout mLeftLayout;
    private TextView mTvLeftTwo;

    private View mDividerView;

    public SoftHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    @SuppressLint("InflateParams")
    public void initView(Context context) {
        // Inflated with a null parent, so the XML root's layout_ attributes are not applied.
        // addView then gives it this LinearLayout's default layout params.
        mHeadView = LayoutInflater.from(context).inflate(
                R.layout.layout_head, null);
        addView(mHeadView);

        ralativelayout_header = (RelativeLayout) mHeadView
                .findViewById(R.id.ralativelayout_header);
        mTvTitle = mHeadView.findViewById(R.id.tv_title);

        mRightOne = mHeadView.findViewById(R.id.im_right_one);
        mRightTwo = mHeadView.findViewById(R.id.im_right_two);

        mRightOneLayout = (LinearLayout) mHeadView
                .findViewById(R.id.layout_right_one);
        mRightTwoLayout = (LinearLayout) mHeadView
                .findViewById(R.id.layout_right_two);
        mLeftLayout = mHeadView.findViewById(R.id.ly_left);

        mTvLeftTwo = mHeadView.findViewById(R.id.tv_left_two);

        // Searched from this view rather than mHeadView. It still finds the divider because
        // addView above already attached the inflated tree; doing this lookup before addView would
        // leave the field null.
        mDividerView = findViewById(R.id.divider);

        // Both right-hand wrappers go through ViewUtil.enlargeClickRect. The right-side click
        // listeners are later set on these wrappers, not on the buttons.
        ViewUtil.enlargeClickRect(mRightOneLayout);
        ViewUtil.enlargeClickRect(mRightTwoLayout);
    }

    public void setHeadViewColor(int color) {
        ralativelayout_header.setBackgroundColor(color);
    }

    public void setLeftLayoutVisibility(int visible) {
        mLeftLayout.setVisibility(visible);
    }

    public void setLeftLayoutBackground(Drawable drawable) {
        ViewUtil.setBackground(mLeftLayout, drawable);
    }

    public void setLeftImage(Drawable drawable) {
        ViewUtil.setBackground(mLeftLayout.findViewById(R.id.btn_back), drawable);
    }

    public void setLeftImgVisibility(int visibility) {
        mLeftLayout.findViewById(R.id.btn_back).setVisibility(visibility);
    }

    /**
     * Unqualified LayoutParams resolves to LinearLayout.LayoutParams through the superclass,
     * unlike the RelativeLayout params taken by setTitleLayoutParams.
     */
    public void setLeftImgLayoutParams(LayoutParams lp) {
        mLeftLayout.findViewById(R.id.btn_back).setLayoutParams(lp);
    }

    public void setTitleLayoutParams(RelativeLayout.LayoutParams params) {
        mTvTitle.setLayoutParams(params);
    }

    public void setLeftLabelColor(int color) {
        ((TextView) mLeftLayout.findViewById(R.id.tv_left_two)).setTextColor(color);
        mTvLeftTwo.setTextColor(color);
    }

    public void setLeftLabelText(int id) {
        mTvLeftTwo.setText(id);
    }

    public void setLeftLabelText(String text) {
        mTvLeftTwo.setText(text);
    }

    /**
     * Casts the label's CharSequence to String, so this holds only while the text is a plain
     * String; getRightTwoContent follows the same rule.
     */
    public String getLeftLabelText() {
        return (String) mTvLeftTwo.getText();
    }

    public void setLeftLabelTextSize(float size) {
        mTvLeftTwo.setTextSize(size);
    }

    public void setLeftLabelLayoutParams(LayoutParams lp) {
        mTvLeftTwo.setLayoutParams(lp);
    }

    public void setDividerVisibility(int visible) {
        mDividerView.setVisibility(visible);
    }
    
    public void setLeftOnClickListener(OnClickListener listener) {
        mLeftLayout.setOnClickListener(listener);
    }
    
    /**
     * Clickable and enabled are set together, so passing false stops the left area's listener from
     * firing.
     */
    public void setLeftEnableClick(Boolean enable) {
        mLeftLayout.setClickable(enable);
        mLeftLayout.setEnabled(enable);
    }

    public void setLeftLabelVisibility(int visible) {
        mTvLeftTwo.setVisibility(visible);
    }

    public void setLeftTwoOnClickListener(OnClickListener listener) {
        mTvLeftTwo.setOnClickListener(listener);
    }

    public void setRightOneVisibility(int visible) {
        mRightOneLayout.setVisibility(visible);
    }

    /**
     * The argument goes to setTextColor, so it is read as a packed color value rather than a
     * resource id.
     */
    public void setRightOneTextColor(int id) {
        mRightOne.setTextColor(id);

    }

    public void setRightOneEnable(boolean enable) {
        mRightOneLayout.setEnabled(enable);
    }

    /**
     * A value of 0 clears the background, since 0 is never a valid resource id; any other value is
     * loaded as a drawable resource.
     */
    public void setRightOneBackground(int resource) {
        if (resource == 0) {
            mRightOne.setBackgroundDrawable(null);
        } else {
            mRightOne.setBackgroundResource(resource);
        }
    }

    public void setRightOneLayoutParams(LayoutParams params) {
        mRightOne.setLayoutParams(params);
    }

    /**
     * Making the button non-clickable lets touches on it pass up to mRightOneLayout, so the
     * listener fires wherever the wrapper is tapped.
     */
    public void setRightOneLayoutClickListener(OnClickListener listener) {
        mRightOne.setClickable(false);
        mRightOneLayout.setOnClickListener(listener);
    }

    public void setRightOneContent(int resource) {
        mRightOne.setText(resource);
    }

    public void setRightOneContent(String title) {
        mRightOne.setText(title);
    }

    public void setRightTwoVisibility(int visible) {
        mRightTwoLayout.setVisibility(visible);
    }

    // 按钮为""
    public void setRightTwoBackground(int resource) {
        // Clearing the text puts the button into image mode. setRightTwoContent does the reverse
        // by dropping the background, so whichever ran last decides what shows.
        mRightTwo.setText(R.string.empty_text);
        // Zero and negative values both clear the background, a wider test than the equality with
        // 0 in setRightOneBackground.
        if (resource <= 0) {
            mRightTwo.setBackgroundDrawable(null);
        } else {
            mRightTwo.setBackgroundResource(resource);
        }
    }

    public void setRightTwoLayoutParams(LayoutParams params) {
        mRightTwo.setLayoutParams(params);
    }

    public void setRightTwoContent(int resource) {
        mRightTwo.setBackgroundDrawable(null);
        mRightTwo.setText(resource);
    }

    public void setRightTwoContent(String title) {
        mRightTwo.setBackgroundDrawable(null);
        mRightTwo.setText(title);
    }

    public String getRightTwoContent() {
        return (String) mRightTwo.getText();
    }

    public void setRightTwoTextColor(int color) {
        mRightTwo.setTextColor(color);
    }

    public void setRightTwoEnable(boolean enable) {
        mRightTwo.setEnabled(enable);
    }

    public void setRightTwoLayoutClickListener(OnClickListener listener) {
        mRightTwo.setClickable(false);
        mRightTwoLayout.setOnClickListener(listener);
    }

    public void setTitleClickListener(OnClickListener listener) {
        mTvTitle.setOnClickListener(listener);
    }

    /**
     * A plain number passed to setTextSize is taken in scaled pixels, so 18 means 18sp.
     */
    public void setTitleSize(int size) {
        mTvTitle.setTextSize(size);
    }

    /**
     * Sets the text, then rebuilds the layout params through setTitlePosition. RIGHT keeps
     * whatever params the title already had.
     */
    public void setTitle(TitlePosition position, int resource) {
        mTvTitle.setText(resource);
        setTitlePosition(position);
    }

    /**
     * LEFT and CENTER each start from fresh WRAP_CONTENT params, so margins or rules given earlier
     * through setTitleLayoutParams are dropped.
     */
    private void setTitlePosition(TitlePosition position) {
        if (position == TitlePosition.LEFT) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            removeRule(lp, RelativeLayout.CENTER_HORIZONTAL);
            // Places the title just right of ly_left, which has to share the title's
            // RelativeLayout for the rule to resolve.
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.ly_left);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            mTvTitle.setLayoutParams(lp);
        } else if (position == TitlePosition.RIGHT) {
            // 右侧位置保持当前布局
        } else if (position == TitlePosition.CENTER) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            removeRule(lp, RelativeLayout.RIGHT_OF);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            mTvTitle.setLayoutParams(lp);
        }
    }
    
    /**
     * RelativeLayout's removeRule exists only from API 17; this uses it from API 18 up. On API 17
     * or lower, addRule(verb, 0) stores 0 as the anchor, which RelativeLayout treats as no rule:
     * on API 16, removeRule(lp, RIGHT_OF) becomes addRule(RIGHT_OF, 0).
     */
    private void removeRule(RelativeLayout.LayoutParams layoutParams, int verb) {
	    if(Build.VERSION.SDK_INT  > Build.VERSION_CODES.JELLY_BEAN_MR1) {   
	        layoutParams.removeRule(verb); 
	    } else {
	        layoutParams.addRule(verb, 0);
	    }
    }

    public void setTitle(TitlePosition position, String title) {
        mTvTitle.setText(title);
        setTitlePosition(position);
    }

    public void setTitleColor(int color) {
        mTvTitle.setTextColor(color);
    }

    public void setTitleVisibility(int visible) {
        mTvTitle.setVisibility(visible);
    }

    public LinearLayout getRightOneLayout() {
        return mRightOneLayout;
    }

    public Button getRightOneBtn() {
        return mRightOne;
    }

    public static enum TitlePosition {
        LEFT, RIGHT, CENTER
    }

    public void setHeadBackground(int color) {
        mHeadView.setBackgroundColor(color);
    }
    
    public void setHeadBackgroundResource(int resource) {
        mHeadView.setBackgroundResource(resource);
    }
}
