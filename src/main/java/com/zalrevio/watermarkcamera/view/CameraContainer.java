/*
 * Hosts a draggable watermark over the camera area and keeps it upright and in place as the device
 * turns. A gesture that starts on the watermark's hit rect is intercepted, and each move shifts it
 * by the finger's delta, clamps it inside the container and stores the translation in
 * cachePositions under the current orientation. OrientationHelper snaps sensor angles to 0, 90,
 * 180 or 270 and, after a 100 ms delay, rotates the watermark, restores or computes that
 * orientation's position and fades it in. adjustPosition then clamps it again on the next frame,
 * and onLayout reapplies the stored position after every layout pass.
 */
package com.zalrevio.watermarkcamera.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.widget.FrameLayout;

import com.zalrevio.watermarkcamera.R;

public class CameraContainer extends FrameLayout {

    /**
     * Holds the current orientation that getOrientation reads, which is -1 until a first value is
     * accepted.
     */
    private final OrientationHelper orientationHelper;
    /**
     * Watermark translation for each orientation key, shared by dragging, updateWatermarkView,
     * adjustPosition and onLayout, so turning back to an orientation restores where the watermark
     * was left.
     */
    private final SparseArray<PointF> cachePositions = new SparseArray<>(4);
    private WatermarkView watermarkView;
    /**
     * Reused for every hit test so that touch handling does not allocate.
     */
    private final Rect watermarkViewHitRect = new Rect();

    /**
     * Finger position at the previous event of the current drag; each move adds only the change
     * since then.
     */
    private float lastX, lastY;
    /**
     * Decided at ACTION_DOWN and read by both touch methods for the rest of the gesture.
     */
    private boolean isTouchedWatermarkView;

    public CameraContainer(Context context) {
        this(context, null);
    }

    public CameraContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        orientationHelper = new OrientationHelper(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (watermarkView != null) {
            // Reapplies the stored translation for the current orientation, so the watermark keeps
            // its place after any layout pass.
            PointF point = cachePositions.get(getOrientation());
            if (point != null) {
                watermarkView.setTranslationX(point.x);
                watermarkView.setTranslationY(point.y);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops sensor callbacks; the delayed enable in OrientationHelper also checks for
        // attachment, so a view detached before 500 ms never starts listening.
        orientationHelper.disable();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A child with this id must exist in the inflated layout, since touch and orientation code
        // use it without null checks.
        watermarkView = findViewById(R.id.watermark_view);
        if (!isInEditMode()) {
            // Hidden until the first updateWatermarkView fades it in, so it never shows at an
            // unplaced position; the layout editor preview still shows it.
            watermarkView.setAlpha(0f);
        }
    }

    /**
     * 判断TouchEvent的xy是否触碰到了Watermark View
     */
    private boolean isTouchedWatermarkView(float x, float y) {
        // The hit rect is in this container's coordinates and includes the watermark's translation
        // and rotation, so it matches the event's x and y; the casts drop fractions.
        this.watermarkView.getHitRect(watermarkViewHitRect);
        return watermarkViewHitRect.contains((int) x, (int) y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return super.onInterceptTouchEvent(ev);
        } else {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // Decided once per gesture: when true, this call and all later events of the
                // gesture go to this container's onTouchEvent instead of the watermark.
                this.isTouchedWatermarkView = this.isTouchedWatermarkView(ev.getX(), ev.getY());
            }
            return this.isTouchedWatermarkView || super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // 首指
                if (event.getPointerId(event.getActionIndex()) == 0) {
                    float x = event.getX();
                    float y = event.getY();
                    isTouchedWatermarkView = isTouchedWatermarkView(x, y);
                    if (isTouchedWatermarkView) {
                        lastX = x;
                        lastY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouchedWatermarkView) {
                    float x = event.getX();
                    float y = event.getY();
                    float translationX = watermarkView.getTranslationX();
                    float translationY = watermarkView.getTranslationY();
                    float offset = 0;

                    translationX = translationX + x - lastX;
                    translationY = translationY + y - lastY;

                    // When rotated by 90 or 270 about its centre, the watermark's visible box is
                    // height by width, shifted by half the size difference, so the limits widen by
                    // that offset.
                    if (isLandscape()) {
                        offset = (watermarkView.getWidth() - watermarkView.getHeight()) / 2f;
                    }

                    // Example: container 1080x1920, watermark 300x100: portrait allows x from 0 to
                    // 780; landscape (offset 100) allows -100 to 880.
                    translationX = Math.max(0 - offset, Math.min(translationX, this.getWidth() - watermarkView.getWidth() + offset));
                    watermarkView.setTranslationX(translationX);

                    // The y range is never positive, so the watermark can only rise from its
                    // laid-out spot. Example with the sizes above: portrait allows -1820 to 0,
                    // landscape -1720 to -100.
                    translationY = Math.min(0 - offset, Math.max(translationY, watermarkView.getHeight() - this.getHeight() + offset));
                    watermarkView.setTranslationY(translationY);

                    // 保存每一个方向的位置，方便做自动定位
                    PointF pointF = cachePositions.get(getOrientation());
                    if (pointF == null) {
                        pointF = new PointF();
                    }
                    pointF.set(watermarkView.getTranslationX(), watermarkView.getTranslationY());
                    cachePositions.put(getOrientation(), pointF);

                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // 首指
                if (event.getPointerId(event.getActionIndex()) == 0) {
                    isTouchedWatermarkView = false;
                }
                break;
        }
        // Consumes every event while enabled, so the rest of the gesture keeps arriving here.
        return true;
    }

    /**
     * Turns sensor angles into one of four orientations and, after a short delay, applies that
     * orientation to the watermark's rotation and position.
     */
    private class OrientationHelper extends OrientationEventListener {

        /**
         * -1 until the first reading (or the forced 0) is accepted.
         */
        private int orientation = -1;
        /**
         * The pending update; it is replaced on each change, so within 100 ms only the last one
         * runs.
         */
        private Runnable actionRunnable;

        public OrientationHelper(Context context) {
            super(context);
            // Listening starts 500 ms after construction, unless the container has been detached
            // (and disabled) by then. If no reading arrives 300 ms later, 0 is forced so the
            // watermark still gets placed and shown.
            postDelayed(() -> {
                if (!isAttachedToWindow()) {
                    return;
                }
                enable();
                postDelayed(() -> {
                    if (orientation == -1) {
                        onOrientationChanged(0);
                    }
                }, 300L);
            }, 500L);
        }

        /**
         * Snaps an angle to 0, 90, 180 or 270. With fault 45: 45 and 315 become 0, 46 to 135
         * become 90, 136 to 225 become 180, and 226 to 314 become 270. An unknown reading keeps
         * the last value, or 0 if there is none.
         */
        private int orientation(int orientation, int fault) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return this.orientation == -1 ? 0 : this.orientation;
            }
            if (orientation > fault && orientation < 360 - fault) {
                if (Math.abs(orientation - 90) <= fault) {
                    return 90;
                }
                if (Math.abs(orientation - 180) <= fault) {
                    return 180;
                }
                if (Math.abs(orientation - 270) <= fault) {
                    return 270;
                }
                if (this.orientation == -1) {
                    return orientation(orientation, 45);
                }
                return ORIENTATION_UNKNOWN;
            } else {
                return 0;
            }
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int newValue = orientation(orientation, 45);
            if (newValue == ORIENTATION_UNKNOWN) {
                return;
            }

            // A disabled container ignores changes and keeps its old value; setEnabled passes that
            // value back through here when it is enabled again.
            if (this.orientation != newValue && CameraContainer.this.isEnabled()) {
                this.orientation = newValue;
                // Removing the earlier callback means that a quick series of changes triggers just
                // one update, 100 ms after the last.
                removeCallbacks(this.actionRunnable);
                this.actionRunnable = this::updateWatermarkView;
                postDelayed(this.actionRunnable, 100L);
            }
        }

        /**
         * 按当前方向旋转并定位水印视图，该方向没有缓存位置时先计算默认位置，最后执行adjustPosition修正越界
         */
        private void updateWatermarkView() {
            // Default positions, for an orientation without a stored one, place the watermark in a
            // different corner for each orientation. Example: container 1080x1920, watermark
            // 300x100, offset 100: 90 gives (880, -100), 180 gives (780, -1820), 270 gives (-100,
            // -1720).
            PointF pointF = cachePositions.get(orientation);
            if (pointF == null) {
                pointF = new PointF();
                int viewWidth = watermarkView.getWidth();
                int viewHeight = watermarkView.getHeight();
                final int offset = (viewWidth - viewHeight) / 2;
                switch (orientation) {
                    case 0:
                        pointF.set(0, 0);
                        break;
                    case 90:
                        // 因为WatermarkView的方向是以自身宽高的中间那个点为圆心
                        // 这样保证跟横向屏幕时一致（相对于自己是正的；当然相对于自己旋转的方向，应该是负的，这就是表达式为啥是“- orientation”的作用）
                        // 而方向旋转造成了旋转前后中心点发生了便宜，所以还需要平移一个自身宽高差一半的距离。//!important!!
                        pointF.set(
                                getWidth() - viewWidth + offset,
                                -offset
                        );
                        break;
                    case 180:
                        pointF.set(
                                getWidth() - viewWidth,
                                viewHeight - getHeight()
                        );
                        break;
                    case 270:
                        pointF.set(
                                -offset,
                                viewHeight - getHeight() + offset
                        );
                        break;
                }
                cachePositions.put(orientation, pointF);
            }

            watermarkView.setRotation(-orientation);
            watermarkView.setTranslationX(pointF.x);
            watermarkView.setTranslationY(pointF.y);
            // Only the first update fades in; after that, alpha is already 1.
            if (watermarkView.getAlpha() != 1f) {
                watermarkView.animate()
                        .alpha(1f)
                        .setDuration(400)
                        .start();
            }

            // A stored or default position may fall outside the container, for example after a
            // size change, so it is clamped once it has been applied.
            adjustPosition();
        }

    }

    /**
     * Returns -1 until an orientation has been accepted.
     */
    public int getOrientation() {
        return orientationHelper.orientation;
    }

    public boolean isLandscape() {
        return getOrientation() == 90 || getOrientation() == 270;
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean prev = isEnabled();
        super.setEnabled(enabled);
        // Only a change from disabled to enabled re-sends; with no accepted orientation, the -1
        // passed in maps to 0 and triggers the first update.
        if (!prev && enabled) {
            orientationHelper.onOrientationChanged(getOrientation());
        }
    }

    /**
     * 最终定位
     */
    public void adjustPosition() {
        // Posted so that it runs after the rotation and translation just set have taken effect,
        // letting the hit rect reflect them.
        post(() -> {
            float tx, ty, offset = 0;

            watermarkView.getHitRect(watermarkViewHitRect);
            // A watermark whose visible box is already fully inside is left alone, along with its
            // stored position.
            if (watermarkViewHitRect.left >= 0 && watermarkViewHitRect.top >= 0 && watermarkViewHitRect.right <= getWidth() && watermarkViewHitRect.bottom <= getHeight()) {
                return;
            }
            tx = watermarkView.getTranslationX();
            ty = watermarkView.getTranslationY();
            if (isLandscape()) {
                offset = (watermarkView.getWidth() - watermarkView.getHeight()) / 2f;
            }

            // Uses the same limits as dragging, and the result is stored for the current
            // orientation.
            tx = Math.max(0 - offset, Math.min(tx, this.getWidth() - watermarkView.getWidth() + offset));
            watermarkView.setTranslationX(tx);

            ty = Math.min(0 - offset, Math.max(ty, watermarkView.getHeight() - this.getHeight() + offset));
            watermarkView.setTranslationY(ty);

            PointF pointF = cachePositions.get(getOrientation());
            if (pointF == null) {
                pointF = new PointF();
            }
            pointF.set(watermarkView.getTranslationX(), watermarkView.getTranslationY());
            cachePositions.put(getOrientation(), pointF);
        });
    }

}
