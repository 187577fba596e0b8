/*
 * Draws a round four-way pad with a center button and turns touches into key-code press and
 * release callbacks for a DpadListener. onMeasure fixes a square size, the smaller measured side
 * capped by a dimension resource, and layoutDpad derives radius, center, select radius and insets
 * from it. directionAt hit-tests against those values, while onDraw paints from the canvas size
 * and the single selectedDirection field. Each handled touch event goes through updateSelection,
 * which releases the old key, presses the new one, reports accessibility clicks and redraws. The
 * inner AccessHelper exposes the five regions as virtual views for TalkBack, sharing the same ids,
 * hit test and key mapping.
 */
package fr.allano.remote.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import fr.allano.remote.R;

import java.util.List;

/**
 * Custom view to render a comprehensive Dpad (Directional Pad) to drive TV.
 *
 * Class emits in real time DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT and DPAD_CENTER KeyEvent.
 */
public class DpadView extends View {

    /**
     * May be null, in which case presses and releases are silently dropped by the notify methods.
     */
    private DpadListener listener;
    private Paint backgroundPaint;
    private Paint cutOutPaint;
    /**
     * Stroke width of the diagonal separators; it is also subtracted from the center button radius
     * to leave a ring of background around it.
     */
    private float cutOutWidth;
    private Paint inactiveButtonPaint;
    private Paint activeButtonPaint;
    private Paint inactiveCenterPaint;
    private Paint activeCenterPaint;
    private float chevronWidth;
    private float chevronLength;
    private Paint chevronPaint;

    /**
     * This and the fields below are set by layoutDpad during each measure pass and are all zero
     * until the first onMeasure.
     */
    private float radius;
    private float size;
    /**
     * Radius of the circle that counts as a center press; it comes from a resource ratio,
     * independent of the drawn center size.
     */
    private float selectRadius;
    private float centerX;
    private float centerY;
    /**
     * Distance from the view edge to the bounding box of the center circle, e.g. size 300 with
     * selectRadius 60 gives 90.
     */
    private float innerInset;
    private float outlineInset;

    /**
     * Holds 0 for no selection, otherwise one of the AccessHelper ids from 1 to 5; it drives both
     * the highlight in onDraw and the key events.
     */
    private int selectedDirection = 0;


    public DpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromResources(context.getResources());
    }

    /**
     * @return The direction touched or {@code 0} if not within the dpad.
     */
    private int directionAt(float x, float y) {
        // The center circle is tested first, then the left or right triangle of the touched half,
        // then the top or bottom half. With size 200, (20,100) falls in the left triangle, so
        // LEFT. At (60,30) the point is 80.6 from the center, inside the pad but outside the left
        // triangle, and above the middle, so UP.
        if (isInsideDpad(x, y)) {
            if (isInCenter(x, y)) {
                return AccessHelper.ID_CENTER;
            }
            if (isLeftHalf(x)) {
                if (isInLeftChevron(x, y)) {
                    return AccessHelper.ID_LEFT;
                }
                return isTopHalf(y) ? AccessHelper.ID_UP : AccessHelper.ID_DOWN;
            }
            if (isInRightChevron(x, y)) {
                return AccessHelper.ID_RIGHT;
            }
            return isTopHalf(y) ? AccessHelper.ID_UP : AccessHelper.ID_DOWN;
        }
        return 0;
    }

    /**
     * @return The direction touched in the last touch event or {@code 0} if not within the dpad.
     */
    private int directionAtEvent(MotionEvent event) {
        // The action index selects the pointer that went down for POINTER_DOWN; for MOVE it is 0,
        // so moves follow the first pointer.
        int actionIndex = event.getActionIndex();
        return directionAt(event.getX(actionIndex), event.getY(actionIndex));
    }

    ////
    // Initialization, measurement and layout for drawing and touch handling.
    ////

    private void initFromResources(Resources res) {
        // Colors and dimensions are read once at construction; later theme or resource changes are
        // not picked up.
        int dpadBackgroundColor = res.getColor(R.color.remote_input_background);
        int dpadActiveButtonColor = res.getColor(R.color.dpad_active_button);
        int dpadInactiveButtonColor = res.getColor(R.color.dpad_inactive_button);
        int dpadActiveCenterColor = res.getColor(R.color.dpad_active_center);
        int dpadInactiveCenterColor = res.getColor(R.color.dpad_inactive_center);
        int dpadChevronColor = res.getColor(R.color.dpad_chevron);

        // The helper must exist before any hover event arrives, because dispatchHoverEvent uses
        // the field without a null check.
        accessHelper = new AccessHelper();
        ViewCompat.setAccessibilityDelegate(this, accessHelper);

        cutOutWidth = res.getDimension(R.dimen.dpad_cut_out_width);
        chevronWidth = res.getDimension(R.dimen.dpad_chevron_width);
        chevronLength = res.getDimension(R.dimen.dpad_chevron_length);

        backgroundPaint = createFillPaint(dpadBackgroundColor);
        // Painted in the window background color, so the separator lines look like gaps cut into
        // the pad.
        cutOutPaint = createStrokePaint(res.getColor(R.color.window_background), cutOutWidth);
        inactiveButtonPaint = createFillPaint(dpadInactiveButtonColor);
        activeButtonPaint = createFillPaint(dpadActiveButtonColor);
        inactiveCenterPaint = createFillPaint(dpadInactiveCenterColor);
        activeCenterPaint = createFillPaint(dpadActiveCenterColor);
        chevronPaint = createStrokePaint(dpadChevronColor, chevronWidth);
    }

    /**
     * For size 300 and a select ratio of 0.4, radius and center are 150, selectRadius is 60 and
     * innerInset is 90; outlineInset is the inset ratio times 300.
     */
    private void layoutDpad(int diameter) {
        size = diameter;

        TypedValue insetRatio = new TypedValue();
        // Reads a float-typed dimension resource; resolveRefs true follows references to the final
        // value.
        getResources().getValue(R.dimen.dpad_inset_ratio, insetRatio, true);
        outlineInset = insetRatio.getFloat() * size;

        radius = size / 2;
        centerX = radius;
        centerY = radius;

        TypedValue selectDiameterRatio = new TypedValue();
        getResources().getValue(R.dimen.dpad_select_diameter_ratio, selectDiameterRatio, true);
        selectRadius = size * selectDiameterRatio.getFloat() / 2;

        innerInset = (size - selectRadius * 2) / 2;

        applyOutline();
    }

    /**
     * The outline provider reads size and outlineInset when the system asks for the outline, so it
     * reflects the latest layout.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyOutline() {
        // Makes this view drop shadows in Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval((int) outlineInset, (int) outlineInset,
                            (int) (size - outlineInset), (int) (size - outlineInset));
                }
            });
        }
    }

    ////
    // Hit detection.
    ////

    private boolean isInsideDpad(float x, float y) {
        // Boundary points count as inside, since isInCircle uses <=.
        return isInCircle(x, y, centerX, centerY, radius);
    }

    /**
     * Uses radius as the horizontal middle, which holds because centerX equals radius.
     */
    private boolean isLeftHalf(float x) {
        return radius > x;
    }

    /**
     * Assumes the touch is within the Dpad.
     */
    private boolean isInLeftChevron(float x, float y) {
        // The triangle spans from the left corners to the pad center, so it covers the wedge
        // pointing at the left edge.
        return isInTriangle(x, y, 0f, 0f, radius, radius, 0f, size);
    }

    /**
     * Assumes the touch is within the Dpad.
     */
    private boolean isInRightChevron(float x, float y) {
        return isInTriangle(x, y, size, 0f, radius, radius, size, size);
    }

    /**
     * Assumes the touch is within the Dpad.
     */
    private boolean isInCenter(float x, float y) {
        return isInCircle(x, y, centerX, centerY, selectRadius);
    }

    /**
     * Assumes the touch is within the Dpad.
     */
    private boolean isTopHalf(float y) {
        return radius > y;
    }

    private static boolean isInCircle(float x, float y, float centerX, float centerY, float radius) {
        float dx = centerX - x;
        float dy = centerY - y;
        return dx * dx + dy * dy <= radius * radius;
    }

    /**
     * Triangle determination is based on the cross product of triangle vertices and a point.
     */
    private boolean isInTriangle(float x, float y, float p1x, float p1y, float p2x, float p2y,
                                 float p3x, float p3y) {
        // A point is inside when all three edge cross products share a sign, which works for
        // either vertex winding; zero counts as non-negative. For (20,100) in the left triangle of
        // size 200, the products are 8000, 8000 and 4000, so it is inside.
        final float p12 = crossProduct(x, y, p1x, p1y, p2x, p2y);
        final float p23 = crossProduct(x, y, p2x, p2y, p3x, p3y);
        final float p31 = crossProduct(x, y, p3x, p3y, p1x, p1y);

        final boolean isNegative[] = {p12 < 0f, p23 < 0f, p31 < 0f};
        return isNegative[0] == isNegative[1] && isNegative[1] == isNegative[2];
    }

    /**
     * Signed area term telling on which side of the edge p1 to p2 the point lies.
     */
    private float crossProduct(float x, float y, float p1x, float p1y, float p2x, float p2y) {
        return (x - p2x) * (p1y - p2y) - (p1x - p2x) * (y - p2y);
    }

    ////
    // Drawing utils.
    ////

    private static Paint createFillPaint(int color) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Keeps the FILL style from createFillPaint; the width only matters for the drawLine calls
     * that use these paints.
     */
    private static Paint createStrokePaint(int color, float strokeWidth) {
        Paint paint = createFillPaint(color);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    ////
    // Handling direction presses.
    ////

    private void updateSelection(int newDirection) {
        // Repeated MOVE events over the same region send nothing and skip the redraw.
        if (selectedDirection == newDirection) {
            return;
        }

        // Sliding from the center onto a direction presses the new key before releasing center, so
        // there is no moment with no key held.
        if (selectedDirection == AccessHelper.ID_CENTER && newDirection != 0) {
            // Handle if user slides off the center to another direction.
            notifyDirectionPressed(directionToKeyCode(newDirection));
            notifyDirectionReleased(directionToKeyCode(selectedDirection));

            if (selectedDirection != 0) {
                // Report a click on the previously selected direction.
                accessHelper.sendEventForVirtualView(selectedDirection,
                        AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
        } else {
            if (selectedDirection != 0) {
                // Report a click on the previously selected direction.
                accessHelper.sendEventForVirtualView(selectedDirection,
                        AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            // Otherwise the old key is released before the new one is pressed, e.g. sliding UP to
            // LEFT releases DPAD_UP then presses DPAD_LEFT. A previous value of 0 maps to
            // KEYCODE_UNKNOWN and sends nothing.
            notifyDirectionReleased(directionToKeyCode(selectedDirection));
            notifyDirectionPressed(directionToKeyCode(newDirection));
        }
        selectedDirection = newDirection;
        invalidate();
    }

    /**
     * KEYCODE_UNKNOWN stands for "no region" and is never forwarded.
     */
    private void notifyDirectionPressed(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
            if (listener != null) {
                listener.onDirectionPressed(keyCode);
            }
        }
    }

    private void notifyDirectionReleased(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
            if (listener != null) {
                listener.onDirectionReleased(keyCode);
            }
        }
    }

    //// View overrides for drawing and touch.

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        // Hover events go to the accessibility helper first so explore-by-touch can focus the
        // virtual regions.
        return accessHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }

    /**
     * Drawing uses the canvas size rather than the layout fields. With the square size from
     * onMeasure both give the same circle.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = canvas.getHeight();
        int width = canvas.getWidth();
        // The outer radius is half of the larger canvas side.
        float outerRadius = (float) (height > width ? height / 2.0 : width / 2.0);

        // Center of the canvas.
        float centerWidth = (float) (width / 2.0);
        float centerHeight = (float) (height / 2.0);

        // Chevron tips sit three quarters of the way from the center to the rim. Each chevron is
        // two lines meeting at the tip, shifted by a third of the stroke width.
        float chevronDistanceFromCenter = 3f * outerRadius / 4f;
        float chevronOffset = chevronWidth / 3f;

        // Relative height and width to ensure object is centered
        RectF rect = new RectF(0, 0, getWidth(), getHeight());

        ////
        // Draw background and direction selections
        ////
        canvas.drawCircle(centerWidth, centerHeight, outerRadius, backgroundPaint);

        // Right
        canvas.drawArc(rect, -45f, 90f, true,
                AccessHelper.ID_RIGHT == selectedDirection ? activeButtonPaint
                        : inactiveButtonPaint);
        // Arc angles start at the 3 o'clock position and grow clockwise with y downward, so -45 to
        // 45 is right, 45 to 135 down, 135 to 225 left and 225 to 315 up.
        canvas.drawLine(centerWidth + chevronDistanceFromCenter - chevronLength, centerHeight
                + chevronLength - chevronOffset, centerWidth + chevronDistanceFromCenter, centerHeight
                - chevronOffset, chevronPaint);
        canvas.drawLine(centerWidth + chevronDistanceFromCenter - chevronLength, centerHeight
                - chevronLength + chevronOffset, centerWidth + chevronDistanceFromCenter, centerHeight
                + chevronOffset, chevronPaint);

        // Down
        canvas.drawArc(rect, 45f, 90f, true,
                AccessHelper.ID_DOWN == selectedDirection ? activeButtonPaint
                        : inactiveButtonPaint);
        canvas.drawLine(centerWidth - chevronLength + chevronOffset, centerHeight
                + chevronDistanceFromCenter - chevronLength, centerWidth + chevronOffset, centerHeight
                + chevronDistanceFromCenter, chevronPaint);
        canvas.drawLine(centerWidth + chevronLength - chevronOffset, centerHeight
                + chevronDistanceFromCenter - chevronLength, centerWidth - chevronOffset, centerHeight
                + chevronDistanceFromCenter, chevronPaint);

        // Left
        canvas.drawArc(rect, 135f, 90f, true,
                AccessHelper.ID_LEFT == selectedDirection ? activeButtonPaint
                        : inactiveButtonPaint);
        canvas.drawLine(centerWidth - chevronDistanceFromCenter + chevronLength, centerHeight
                + chevronLength - chevronOffset, centerWidth - chevronDistanceFromCenter, centerHeight
                - chevronOffset, chevronPaint);
        canvas.drawLine(centerWidth - chevronDistanceFromCenter + chevronLength, centerHeight
                - chevronLength + chevronOffset, centerWidth - chevronDistanceFromCenter, centerHeight
                + chevronOffset, chevronPaint);

        // Up
        canvas.drawArc(rect, 225f, 90f, true, AccessHelper.ID_UP == selectedDirection
                ? activeButtonPaint : inactiveButtonPaint);
        canvas.drawLine(centerWidth - chevronLength + chevronOffset, centerHeight
                - chevronDistanceFromCenter + chevronLength, centerWidth + chevronOffset, centerHeight
                - chevronDistanceFromCenter, chevronPaint);
        canvas.drawLine(centerWidth + chevronLength - chevronOffset, centerHeight
                - chevronDistanceFromCenter + chevronLength, centerWidth - chevronOffset, centerHeight
                - chevronDistanceFromCenter, chevronPaint);

        // Cut off outer ring insets.
        canvas.drawLine(0, 0, width, height, cutOutPaint);
        // The two canvas diagonals separate the four quarter arcs along their 45-degree
        // boundaries.
        canvas.drawLine(width, 0, 0, height, cutOutPaint);

        // Draw the background for the center without the cutoff edges.
        float buttonRadius = outerRadius / 2.4f;
        // The center disc is redrawn over the diagonals; for outerRadius 150 the button radius is
        // 62.5.
        canvas.drawCircle(centerWidth, centerHeight, buttonRadius, backgroundPaint);

        Paint centerFillPaint = AccessHelper.ID_CENTER == selectedDirection ? activeCenterPaint
                : inactiveCenterPaint;
        canvas.drawCircle(centerWidth, centerHeight, buttonRadius - cutOutWidth,
                centerFillPaint);
    }

    /**
     * Takes the smaller measured side and caps it at the maximum diameter, e.g. 400 by 600 with a
     * maximum of 320 gives 320 by 320.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        Resources res = getResources();
        int maxDpadSize = res.getDimensionPixelSize(R.dimen.dpad_max_diameter);
        int dpadSize = Math.min(maxDpadSize, Math.min(height, width));
        setMeasuredDimension(dpadSize, dpadSize);

        layoutDpad(dpadSize);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                updateSelection(directionAtEvent(event));
                break;
            // Lifting any pointer clears the selection, even when another finger stays down.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                updateSelection(0);
                break;
            // A cancelled gesture also releases the held key, so the listener never keeps a key
            // pressed.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                updateSelection(0);
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Each region's key is pressed before it is released.
     */
    public interface DpadListener {
        void onDirectionPressed(int keyCode);
        void onDirectionReleased(int keyCode);
    }

    public void setListener(DpadListener listener) {
        this.listener = listener;
    }

    /**
     * Maps the ids 1 to 5 to regions, descriptions and key codes; 0 is reserved for "no region",
     * so ids start at 1.
     */
    class AccessHelper extends ExploreByTouchHelper {

        public final static int ID_UP = 1;
        public final static int ID_DOWN = 2;
        public final static int ID_LEFT = 3;
        public final static int ID_RIGHT = 4;
        public final static int ID_CENTER = 5;

        /**
         * The order must match the ids, since the description for id n is at index n - 1.
         */
        final private int[] contentDescIds = new int[]{
                R.string.content_desc_up_button,
                R.string.content_desc_down_button,
                R.string.content_desc_left_button,
                R.string.content_desc_right_button,
                R.string.content_desc_enter_button,
        };

        public AccessHelper() {
            super(DpadView.this);
        }

        /**
         * Only valid for ids 1 to 5; other values fall outside the array.
         */
        private String getDirectionDescription(int id) {
            return getContext().getString(contentDescIds[id - 1]);
        }

        /**
         * A touch outside every region goes to the host view instead of to a virtual view.
         */
        @Override
        protected int getVirtualViewAt(float x, float y) {
            int direction = directionAt(x, y);
            // -1 is the host view id
            return direction == 0 ? HOST_ID : direction;
        }

        @Override
        protected void getVisibleVirtualViews(List virtualViewIds) {
            // We need to supply traversal order hint here so the talkback knows the order to go.
            virtualViewIds.add(ID_UP);
            virtualViewIds.add(ID_LEFT);
            virtualViewIds.add(ID_CENTER);
            virtualViewIds.add(ID_RIGHT);
            virtualViewIds.add(ID_DOWN);
        }

        @Override
        protected boolean onPerformActionForVirtualView(
                int virtualViewId, int action, Bundle arguments) {
            switch (action) {
                // Gesture: double tap.
                case AccessibilityNodeInfoCompat.ACTION_CLICK:
                    // A double tap sends an immediate press and release without changing
                    // selectedDirection, so nothing is highlighted.
                    notifyDirectionPressed(directionToKeyCode(virtualViewId));
                    notifyDirectionReleased(directionToKeyCode(virtualViewId));
                    return true;
                default:
                    break;
            }
            return false;
        }

        @Override
        protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
            event.setContentDescription(getDirectionDescription(virtualViewId));
        }

        @Override
        protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
            node.setContentDescription(getDirectionDescription(virtualViewId));
            // Adds the "double tap" gesture.
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);

            // The bounds are rectangles around each region. For size 300, innerInset 90 and
            // selectRadius 60: UP is (0,0,299,89), CENTER (90,90,209,209) and RIGHT
            // (210,0,299,299); the side rectangles overlap at the corners.
            Rect boundingRect = null;
            switch (virtualViewId) {
                case ID_UP:
                    boundingRect =
                            new Rect(0, 0, (int) size - 1, (int) innerInset - 1);
                    break;
                case ID_LEFT:
                    boundingRect =
                            new Rect(0, 0, (int) innerInset - 1, (int) size - 1);
                    break;
                case ID_CENTER:
                    boundingRect = new Rect((int) innerInset, (int) innerInset,
                            (int) innerInset + (int) (selectRadius * 2) - 1,
                            (int) innerInset + (int) (selectRadius * 2) - 1);
                    break;
                case ID_RIGHT:
                    boundingRect =
                            new Rect(
                                    (int) innerInset + (int) (selectRadius * 2), 0,
                                    (int) size - 1, (int) size - 1);
                    break;
                case ID_DOWN:
                    boundingRect =
                            new Rect(0, (int) innerInset + (int) (selectRadius * 2),
                                    (int) size - 1,
                                    (int) size - 1);
                    break;
            }
            node.setBoundsInParent(boundingRect);
        }
    }

    /**
     * Set in initFromResources; the hover dispatch and updateSelection both rely on it being
     * non-null.
     */
    private ExploreByTouchHelper accessHelper;

    /**
     * Any id outside 1 to 5, including 0, returns KEYCODE_UNKNOWN, which the notify methods
     * ignore.
     */
    private int directionToKeyCode(int virtualViewId) {
        switch (virtualViewId) {
            case AccessHelper.ID_CENTER:
                return KeyEvent.KEYCODE_DPAD_CENTER;
            case AccessHelper.ID_LEFT:
                return KeyEvent.KEYCODE_DPAD_LEFT;
            case AccessHelper.ID_UP:
                return KeyEvent.KEYCODE_DPAD_UP;
            case AccessHelper.ID_RIGHT:
                return KeyEvent.KEYCODE_DPAD_RIGHT;
            case AccessHelper.ID_DOWN:
                return KeyEvent.KEYCODE_DPAD_DOWN;
            default:
                return KeyEvent.KEYCODE_UNKNOWN;
        }
    }
}
