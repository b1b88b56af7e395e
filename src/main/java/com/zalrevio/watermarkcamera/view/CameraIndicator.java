/*
 * A horizontal strip of text tabs in which the selected tab sits centred and highlighted. setTabs
 * rebuilds one TextView per tab, and the first layout pass after it places them in a row with the
 * current tab centred. Choosing another tab, by tap or by a horizontal swipe of more than 50 px,
 * starts a Scroller that slides the content until that tab is centred. computeScroll drives the
 * animation frame by frame, clears isScrolling when the scroller stops and reports the current
 * index and tab to the listener.
 */
package com.zalrevio.watermarkcamera.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CameraIndicator extends LinearLayout {
    private Scroller mScroller;
    /**
     * Scroll animation length in milliseconds.
     */
    private int mDuration = 300;
    private int currentIndex;
    private int selectedTextColor = 0xffffffff; //字体颜色-选中
    private int normalTextColor = 0x80ffffff;   //字体颜色-默认
    private Drawable selectedTextBackgroundDrawable; //选中背景框
    private int selectedTextBackgroundColor;
    private int selectedTextBackgroundResources;
    /**
     * Blocks a new selection while the scroller is running; computeScroll clears it.
     */
    private boolean isScrolling = false;   //是否正在滚动
    /**
     * The tabs last passed to setTabs; the listener is given the entry at currentIndex.
     */
    private Tab[] tabs;
    private OnSelectedChangedListener listener;
    /**
     * Zero means the next layout pass places the children; setTabs resets it.
     */
    private int onLayoutCount = 0;

    public CameraIndicator(Context context) {
        this(context, null);
    }

    public CameraIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Width under AT_MOST is the sum of the children's measured widths without margins, and
        // height is the tallest child. Example: children 60, 80 and 70 wide and 30, 34 and 30 tall
        // give 210x34 when both are AT_MOST.
        if (getChildCount() == 0) {
            setMeasuredDimension(0, 0);
        } else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            int w = 0, h = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View childView = getChildAt(i);
                w += childView.getMeasuredWidth();
                h = Math.max(h, childView.getMeasuredHeight());
            }
            setMeasuredDimension(w, h);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            int w = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View childView = getChildAt(i);
                w += childView.getMeasuredWidth();
            }
            setMeasuredDimension(w, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            int h = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View childView = getChildAt(i);
                h = Math.max(h, childView.getMeasuredHeight());
            }
            setMeasuredDimension(widthSize, h);
        } else {
            setMeasuredDimension(widthSize, heightSize);
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed only on the first layout pass after setTabs. Later passes leave them
        // in place, and moving between tabs is done by scrolling.
        if (onLayoutCount > 0) {
            return;
        }
        onLayoutCount++;

        int childCount = getChildCount();
        //获取跳转位置距离父容器的值
        int pos = 0;
        // pos is the width of all tabs before the current one, margins included.
        for (int i = 0; i < currentIndex; i++) {
            View v = getChildAt(i);
            pos += v.getMeasuredWidth() + getMargins(v).get(0) + getMargins(v).get(2);
        }

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            // Tapping a tab selects it; moveTo ignores the current tab.
            childView.setOnClickListener(v -> moveTo(v));
            int left, top, right, bottom;
            if (i != 0) {
                View v = getChildAt(i - 1);
                left = v.getRight() + getMargins(v).get(2) + getMargins(childView).get(0);
            } else {
                // Placing the first tab pos to the left of where a centred current tab would start
                // puts the current tab in the middle. Example: width 1000, tabs 100 wide with 5 px
                // margins, current index 2: pos 220, tabs start at 230, 340 and 450, so the third
                // spans 450 to 550.
                left = (getWidth() - getChildAt(currentIndex).getMeasuredWidth()) / 2 - pos;
            }
            // Each tab is centred vertically.
            top = (getHeight() - childView.getMeasuredHeight()) / 2;
            right = left + childView.getMeasuredWidth();
            bottom = (getHeight() + childView.getMeasuredHeight()) / 2;
            childView.layout(left, top, right, bottom);
        }

        changeSelectedUIState((TextView) getChildAt(currentIndex));
    }

    private List<Integer> getMargins(View v) {
        // Assumes LinearLayout params, which setTabs gives to every tab.
        LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();
        // Order is left, top, right, bottom.
        List<Integer> list = new ArrayList<>();
        list.add(layoutParams.leftMargin);
        list.add(layoutParams.topMargin);
        list.add(layoutParams.rightMargin);
        list.add(layoutParams.bottomMargin);
        return list;
    }

    // 重写computeScroll()方法
    @Override
    public void computeScroll() {
        // 判断返回为true表示动画未结束
        if (mScroller.computeScrollOffset()) {
            // Scrolling the content, not moving the children, is what makes the tabs slide.
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            // Requests another frame, which calls computeScroll again until the scroller finishes.
            invalidate();
        } else {
            isScrolling = false;
            // Called whenever computeScroll runs while the scroller is not running.
            if (listener != null) {
                listener.onChange(currentIndex, tabs[currentIndex]);
            }
        }
        super.computeScroll();
    }

    public final void scrollToNext(int lastIndex, int nextIndex) {
        // Out-of-range indices give null and are skipped.
        TextView lastV = (TextView) getChildAt(lastIndex);
        if (lastV != null) {
            lastV.setTextColor(this.normalTextColor);
            lastV.setBackground(null);
        }
        TextView nextV = (TextView) getChildAt(nextIndex);
        if (nextV != null) {
            changeSelectedUIState(nextV);
        }
    }

    private void changeSelectedUIState(TextView view) {
        // If more than one background is set, they are applied in order, so the last non-empty one
        // wins.
        view.setTextColor(this.selectedTextColor);
        if (this.selectedTextBackgroundDrawable != null) {
            view.setBackground(this.selectedTextBackgroundDrawable);
        }
        if (this.selectedTextBackgroundColor != 0) {
            view.setBackgroundColor(this.selectedTextBackgroundColor);
        }
        if (this.selectedTextBackgroundResources != 0) {
            view.setBackgroundResource(this.selectedTextBackgroundResources);
        }
    }

    public void moveToRight() {
        // Selects the tab on the left, and the content slides right; at the first tab the index is
        // out of range, so nothing matches in moveTo.
        moveTo(getChildAt(currentIndex - 1));
    }

    public void moveToLeft() {
        moveTo(getChildAt(currentIndex + 1));
    }

    private void moveTo(View v) {
        for (int i = 0; i < getChildCount(); i++) {
            if (v == getChildAt(i)) {
                if (i == currentIndex) {
                    return;
                }
                if (isScrolling) {
                    return;
                }
                isScrolling = true;
                int scrollDistance;
                if (i < currentIndex) {
                    //减少
                    scrollDistance = getChildAt(currentIndex).getLeft() - v.getLeft() + (getChildAt(currentIndex).getMeasuredWidth() - v.getMeasuredWidth()) / 2;
                    mScroller.startScroll(getScrollX(), 0, -scrollDistance, 0, mDuration);
                } else {
                    scrollDistance = v.getLeft() - getChildAt(currentIndex).getLeft() + (v.getMeasuredWidth() - getChildAt(currentIndex).getMeasuredWidth()) / 2;
                    mScroller.startScroll(getScrollX(), 0, scrollDistance, 0, mDuration);
                }
                // Styles change and currentIndex moves at once; the listener hears of it only
                // after the scroll ends.
                scrollToNext(currentIndex, i);
                setCurrentIndex(i);
                invalidate();
            }
        }
    }


    public void setTabs(Tab... tabs) {
        // Clears the old children, any scroll in progress and the scroll offset, so the next
        // layout places the new tabs from scratch.
        setVisibility(View.VISIBLE);
        this.tabs = tabs;
        if (getChildCount() > 0) {
            removeAllViews();
        }
        // The new tabs are placed afresh, unscrolled, around a current tab that is one of them.
        onLayoutCount = 0;
        mScroller.forceFinished(true);
        scrollTo(0, 0);
        // The selection is kept when it still exists among the new tabs; otherwise it falls back
        // to the first.
        if (currentIndex >= tabs.length) {
            currentIndex = 0;
        }

        for (Tab tab : tabs) {
            TextView tv = new TextView(getContext());
            tv.setText(tab.getText());
            tv.setTextSize(14);
            tv.setTextColor(normalTextColor);
            tv.setPadding(dp2px(getContext(), 5), dp2px(getContext(), 2), dp2px(getContext(), 5), dp2px(getContext(), 2));
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp2px(getContext(), 2.5f);
            lp.leftMargin = dp2px(getContext(), 2.5f);
            tv.setLayoutParams(lp);
            addView(tv);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Does not scroll or clear the previous tab's style; set before the first layout after
     * setTabs, it picks the tab that is centred.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        TextView tv = (TextView) getChildAt(currentIndex);
        if (tv != null) {
            changeSelectedUIState(tv);
        }
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
    }

    public void setNormalTextColor(int normalTextColor) {
        this.normalTextColor = normalTextColor;
    }

    public void setSelectedTextBackgroundDrawable(Drawable selectedTextBackgroundDrawable) {
        this.selectedTextBackgroundDrawable = selectedTextBackgroundDrawable;
    }

    public void setSelectedTextBackgroundColor(int selectedTextBackgroundColor) {
        this.selectedTextBackgroundColor = selectedTextBackgroundColor;
    }

    public void setSelectedTextBackgroundResources(int selectedTextBackgroundResources) {
        this.selectedTextBackgroundResources = selectedTextBackgroundResources;
    }

    public void setOnSelectedChangedListener(OnSelectedChangedListener listener) {
        // A null listener is ignored, so a set listener cannot be removed.
        if (listener != null) {
            this.listener = listener;
        }
    }

    private int dp2px(Context context, float dp) {
        //获取屏幕的像素密度
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 2.5 dp at density 3 gives 8 px.
        return (int) (dp * scale + 0.5f);
    }


    /**
     * X where the current gesture went down, set by both touch methods.
     */
    private float startX = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float endX = event.getX();
            // A swipe right of more than 50 px selects the tab on the left, and a swipe left
            // selects the one on the right, within the tab range.
            if (endX - startX > 50) {
                if (currentIndex > 0) {
                    moveToRight();
                }
            }
            if (startX - endX > 50) {
                if (currentIndex < getChildCount() - 1) {
                    moveToLeft();
                }
            }
        }
        // Consuming the gesture lets a swipe that starts between tabs still reach ACTION_UP here.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float endX = event.getX();
            // Tabs are clickable and consume touches, so a swipe over a tab is caught here and
            // passed on at ACTION_UP; returning the super result still lets the tab receive the
            // event.
            if (Math.abs(startX - endX) > 50) {
                onTouchEvent(event);
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    public interface Tab {
        String getText();
    }

    public interface OnSelectedChangedListener {
        void onChange(int index, Tab tab);
    }

}
