package com.ixrelin.retune.ui.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.ixrelin.retune.R;

/**
 * Floats a picture of the dragged row with its highlight area shown in the highlight colour, so
 * the row being moved stands out while it is dragged.
 */
public class SpecificFloatViewManager implements DragSortListView.FloatViewManager {
    private ListView listView;
    private int highlightId;
    private Bitmap floatBitmap = null;

    public SpecificFloatViewManager(ListView listView, int highlightId) {
        this.listView = listView;
        this.highlightId = highlightId;
    }

    @Override
    public View onCreateFloatView(int position) {
        // position does not count the header rows
        View row = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());

        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) {
            return null;
        }

        row.setPressed(false);

        // Draw the row with its highlight area coloured, then give the area its own background back.
        View highlight = row.findViewById(highlightId);
        Drawable background = null;
        if (highlight != null) {
            background = highlight.getBackground();
            highlight.setBackgroundResource(R.color.holo_blue_dark);
        }

        floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floatBitmap));

        if (highlight != null) {
            highlight.setBackgroundDrawable(background);
        }

        ImageView floatView = new ImageView(listView.getContext());
        floatView.setImageBitmap(floatBitmap);
        floatView.setLayoutParams(new ViewGroup.LayoutParams(row.getWidth(), row.getHeight()));
        return floatView;
    }

    @Override
    public void onDragFloatView(View floatView, Point location, Point touch) {
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
        floatBitmap.recycle();
        floatBitmap = null;
    }
}
