/*
 * A horizontally scrolling adapter view that keeps children only for the items in sight. Touch
 * goes through a GestureDetector: drags call scrollBy directly, and flings run a Scroller that
 * computeScroll turns into scrollBy steps each frame. Every scroll, layout and data change ends in
 * layoutChildren. It moves the children to displayOffset, lets fill drop the items that left and
 * add the ones that came in on either side, then pulls the strip back at either end. Dropped views
 * go to per-type spare lists that obtainView reuses.
 */
package com.ixrelin.library.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.ixrelin.library.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Lays its adapter's views side by side and scrolls them sideways. Only the visible items are
 * children, so child 0 is the item at getFirstVisiblePosition.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter = null;
    /**
     * Adapter position of child 0; fill raises it by one for each item it drops on the left and
     * lowers it for each one it adds there.
     */
    private int firstPosition = 0;
    /** Left edge of the first child; zero or less while the strip is scrolled. */
    private int displayOffset = 0;
    private Drawable divider = null;
    /**
     * Pixel gap left after each child's right edge by fill and positionChildren; dispatchDraw
     * paints the divider into it.
     */
    private int dividerWidth = 0;
    /**
     * One list of spare views per adapter view type, indexed by getItemViewType, so a view is only
     * handed back for an item of its own type.
     */
    private final List<LinkedList<View>> recycledViews = new ArrayList<LinkedList<View>>();
    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    /**
     * Scroller x at the previous computeScroll; each frame scrolls by the change since then.
     */
    private int lastFlingX = 0;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any data change drops all children and lays out again from the same firstPosition
            // and displayOffset.
            reset();
        }

        @Override
        public void onInvalidated() {
            reset();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
        setFadingEdgeLength(a.getDimensionPixelSize(R.styleable.HorizontalListView_android_fadingEdgeLength, getHorizontalFadingEdgeLength()));
        // 0x1000 is the "horizontal" flag of android:requiresFadingEdge.
        setHorizontalFadingEdgeEnabled((a.getInt(R.styleable.HorizontalListView_android_requiresFadingEdge, 0) & 0x1000) != 0);
        divider = a.getDrawable(R.styleable.HorizontalListView_android_divider);
        // An explicit dividerWidth wins; otherwise the drawable's intrinsic width if positive,
        // else 0, which keeps dividers from being drawn.
        dividerWidth = a.getDimensionPixelSize(R.styleable.HorizontalListView_dividerWidth,
                divider != null && divider.getIntrinsicWidth() > 0 ? divider.getIntrinsicWidth() : 0);
        a.recycle();

        // A ViewGroup skips its own draw step by default, and that step is where the fading edges
        // are painted.
        setWillNotDraw(false);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A finger going down stops a running fling on the spot; returning true makes
                // dispatchTouchEvent claim the down, so the rest of the gesture is sent to this
                // view.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Keep the list around this strip from taking over a sideways drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is the previous x minus the new one, so a finger moving 30 px left
                // gives 30 and the items move 30 px left.
                scrollBy((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastFlingX = 0;
                // The fling starts at x 0 with the velocity's sign flipped, so a leftward fling
                // (negative velocityX) makes x grow and moves the items left; the bounds are
                // unlimited because layoutChildren stops the strip at the ends.
                scroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);

                    // The hit test uses x only, with the right edge excluded; a tap in a divider
                    // gap matches no child and reports nothing.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        // Child i shows item firstPosition + i.
                        int position = firstPosition + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }

                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unhooks the old adapter so its later changes no longer reset this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }

        this.adapter = adapter;
        recycledViews.clear();

        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
            // Spare views of the old adapter are dropped, and one empty list is made for each view
            // type of the new one.
            for (int i = 0; i < adapter.getViewTypeCount(); i++) {
                recycledViews.add(new LinkedList<View>());
            }
        }

        // A new adapter starts at its first item, flush with the left edge.
        firstPosition = 0;
        displayOffset = 0;
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so the item at position is the first one shown.
     */
    @Override
    public void setSelection(int position) {
        // A negative position means 0; one past the end is pulled back to the last item by
        // layoutChildren.
        firstPosition = Math.max(position, 0);
        displayOffset = 0;
        reset();
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        // With no children this is firstPosition - 1.
        return firstPosition + getChildCount() - 1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event first, including those a child ends up consuming; the
        // event counts as handled if the detector or the children took it.
        boolean handled = gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) | handled;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Scrolls by the distance since the last frame: for x at 40 and then 70 it scrolls 40,
            // then 30.
            scrollBy(scroller.getCurrX() - lastFlingX);
            lastFlingX = scroller.getCurrX();
            // Asks for another frame, so this runs again until the fling ends or a touch stops it.
            postInvalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Children are placed only after the view knows its size; before the first layout the
        // width is 0 and layoutChildren does nothing.
        layoutChildren();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (divider != null && dividerWidth > 0) {
            // One divider for each gap between children, none after the last child; each spans the
            // height inside the padding.
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                divider.setBounds(child.getRight(), getPaddingTop(), child.getRight() + dividerWidth, getHeight() - getPaddingBottom());
                divider.draw(canvas);
            }
        }
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        // Faded on the left when an earlier item exists or the first child is partly off screen.
        return (firstPosition > 0 || displayOffset < 0) ? 1.0f : 0.0f;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        if (adapter == null || getChildCount() == 0) {
            return 0.0f;
        }

        // Faded on the right when later items exist or the last child runs past the right edge.
        boolean moreOnRight = getLastVisiblePosition() < adapter.getCount() - 1
                || getChildAt(getChildCount() - 1).getRight() > getWidth();
        return moreOnRight ? 1.0f : 0.0f;
    }

    /**
     * Moves the items left by dx pixels (right for a negative dx), stopping at either end.
     */
    private void scrollBy(int dx) {
        // Only the offset changes here; layoutChildren moves the children to it and clamps it at
        // the ends.
        displayOffset -= dx;
        layoutChildren();
        invalidate();
    }

    private void reset() {
        // Removed children are not added to the spare lists; requestLayout then has onLayout
        // rebuild them from firstPosition and displayOffset.
        removeAllViewsInLayout();
        requestLayout();
        invalidate();
    }

    private void layoutChildren() {
        if (adapter == null || getWidth() == 0) {
            return;
        }

        // The adapter may have shrunk, or setSelection gone past its end: the strip restarts at
        // the last item, or at 0 for an empty adapter, against the left edge.
        if (firstPosition >= adapter.getCount()) {
            removeAllViewsInLayout();
            firstPosition = Math.max(adapter.getCount() - 1, 0);
            displayOffset = 0;
        }

        // Existing children are moved to the new offset first, so fill can tell from their edges
        // which ones have left the view.
        positionChildren();
        fill();

        // Stop at the ends: the last item no further left than the right edge, the first no
        // further right than the left edge.
        if (getChildCount() > 0 && getLastVisiblePosition() == adapter.getCount() - 1) {
            // Example: width 480, 100 px items, no divider, items 6 to 9 at 0 to 400 px; the gap
            // of 80 moves them to 80 to 480 and fill then adds item 5 at -20.
            int gap = getWidth() - getChildAt(getChildCount() - 1).getRight();
            if (gap > 0) {
                displayOffset += gap;
                positionChildren();
                fill();
            }
        }

        // With fewer items than fit the width, the shift above pushes the first item right; the
        // first item wins and the strip stays against the left edge.
        if (firstPosition == 0 && displayOffset > 0) {
            displayOffset = 0;
            positionChildren();
            fill();
        }
    }

    /**
     * Removes the children that left the view and adds the items that came into it. The adapter's
     * last item is kept, so a scroll past the end lays the strip out back from it.
     */
    private void fill() {
        int right = getWidth();

        // Keeps displayOffset as the left edge of the new first child: with 100 px items, no
        // divider and an offset of -130, the first child (right edge -30) goes, the offset becomes
        // -30 and firstPosition rises by 1.
        while (getChildCount() > 0 && getChildAt(0).getRight() <= 0 && firstPosition < adapter.getCount() - 1) {
            displayOffset += getChildAt(0).getWidth() + dividerWidth;
            recycle(0);
            firstPosition++;
        }

        // Drops children that start at or past the right edge.
        while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() >= right) {
            recycle(getChildCount() - 1);
        }

        // New items go after the last child and its divider gap, or at displayOffset when there
        // are no children.
        int nextLeft = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() + dividerWidth : displayOffset;
        while (nextLeft < right && firstPosition + getChildCount() < adapter.getCount()) {
            View child = obtainView(firstPosition + getChildCount(), -1);
            layoutChild(child, nextLeft);
            nextLeft = child.getRight() + dividerWidth;
        }

        // A gap on the left is filled with earlier items, each inserted as child 0 and placed by
        // its measured width.
        while (displayOffset > 0 && firstPosition > 0) {
            firstPosition--;
            View child = obtainView(firstPosition, 0);
            displayOffset -= child.getMeasuredWidth() + dividerWidth;
            layoutChild(child, displayOffset);
        }
    }

    private void positionChildren() {
        int left = displayOffset;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            layoutChild(child, left);
            left = child.getRight() + dividerWidth;
        }
    }

    private View obtainView(int position, int index) {
        // A spare view of the item's type is offered to the adapter; an empty list gives null and
        // the adapter makes a new view.
        LinkedList<View> recycled = recycledViews.get(adapter.getItemViewType(position));
        View child = adapter.getView(position, recycled.poll(), this);

        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Items without params wrap their width and fill the height.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }

        // addViewInLayout adds the child without asking for another layout, since this runs inside
        // one; index -1 appends and 0 puts it first.
        addViewInLayout(child, index, params, true);
        // Measured here so callers can use its measured width before it is laid out.
        measureItem(child);
        return child;
    }

    private void measureItem(View child) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int width = child.getLayoutParams().width;
        // A positive width in the params is used exactly (the test's items ask for 100 px);
        // WRAP_CONTENT and MATCH_PARENT are negative and let the item take its natural width. The
        // height is always the height inside the padding.
        int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private void layoutChild(View child, int left) {
        // A reused view rebound by the adapter may ask for layout; it is measured again so its new
        // content fits.
        if (child.isLayoutRequested()) {
            measureItem(child);
        }
        child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
    }

    private void recycle(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        // The view type comes from position firstPosition + index, so this must run before
        // firstPosition changes, as it does in fill.
        recycledViews.get(adapter.getItemViewType(firstPosition + index)).add(child);
    }
}
