/*
 * Turns an image button into a menu opener. Each click builds a pop-up list from the adapter's
 * drop-down views, anchors it under the button and sizes it to its widest row. A pick closes the
 * pop-up and is passed on to the listener. The adapter and the listener can be set in any order
 * before a click. The pop-up is made on the first click and reused after that.
 */
package com.ixrelin.library.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;

/**
 * A button that, when tapped, shows the entries of its adapter in a pop-up list and reports the
 * chosen position to its OnItemClickListener.
 */
public abstract class AbstractImageWithDropDown extends ImageButton {

    /**
     * Read on every click, so a newly set adapter shows from the next click on; while it is null a
     * click opens nothing.
     */
    private ArrayAdapter<CharSequence> adapter = null;
    private AdapterView.OnItemClickListener onItemClickListener = null;
    /**
     * Created on the first click that has an adapter and kept for later clicks.
     */
    private ListPopupWindow popup = null;

    public AbstractImageWithDropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AbstractImageWithDropDown(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Runs inside the constructors, before a subclass's own field initializers, so an override of
     * getThemedBackgroundDrawable cannot count on subclass fields being set.
     */
    private void initialize() {
        // A null themed drawable keeps the background from the layout or style.
        Drawable background = getThemedBackgroundDrawable();
        if (background != null) {
            setBackgroundDrawable(background);
        }
    }

    public void setAdapter(ArrayAdapter<CharSequence> adapter) {
        this.adapter = adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public boolean performClick() {
        // super keeps the normal click behaviour (OnClickListener, click sound, accessibility
        // event) before the list opens; true is returned even when no adapter is set and nothing
        // opens.
        super.performClick();
        showDropDown();
        return true;
    }

    private void showDropDown() {
        if (adapter == null) {
            return;
        }

        if (popup == null) {
            popup = new ListPopupWindow(getContext());
            // A modal pop-up receives all touch and key input while shown, so a tap outside closes
            // it instead of reaching the views behind.
            popup.setModal(true);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The pop-up closes before the listener runs; the listener gets the pop-up's
                    // list as parent and the position in the adapter.
                    popup.dismiss();

                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(parent, view, position, id);
                    }
                }
            });
        }

        // The entries are shown with the adapter's drop-down views.
        final ArrayAdapter<CharSequence> entries = adapter;
        // The wrapper is rebuilt on each show from the current adapter, and its item id is the
        // position itself.
        popup.setAdapter(new BaseAdapter() {
            public int getCount() { return entries.getCount(); }
            public Object getItem(int position) { return entries.getItem(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                return entries.getDropDownView(position, convertView, parent);
            }
        });
        popup.setAnchorView(this);
        popup.setContentWidth(measureContentWidth(entries));
        popup.show();
    }

    /**
     * Width in pixels of the widest row, each measured unconstrained: for rows 120, 180 and 90 px
     * wide it gives 180, and an empty adapter gives 0.
     */
    private int measureContentWidth(ArrayAdapter<CharSequence> entries) {
        int width = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        View view = null;

        for (int i = 0; i < entries.getCount(); i++) {
            // The one view is passed back as convertView for every row, so the adapter can rebind
            // it rather than make a new one for each row.
            view = entries.getDropDownView(i, view, null);
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(unspecified, unspecified);
            width = Math.max(width, view.getMeasuredWidth());
        }

        return width;
    }

    /**
     * The drawable used as this button's background, or null to keep the one from the layout.
     */
    protected abstract Drawable getThemedBackgroundDrawable();
}
