/*
 * Paints a line one pixel high at the bottom edge of each attached row. It is drawn over the row
 * content and spans the list's width inside its left and right padding.
 */
package net.zenvimex.wspace.persons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.zenvimex.wspace.R;

/**
 * Draws a 1 px graphite line under each row of the list.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();

    public SimpleDividerItemDecoration(Context context) {
        // The colour is looked up once here, and every row reuses the same Paint.
        mPaint.setColor(context.getResources().getColor(R.color.graphite));
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Only attached children are visited, so only rows that are laid out get a line.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            // For a child whose bottom is at y 120, the line fills y 120 up to 121.
            canvas.drawRect(left, top, right, top + 1, mPaint);
        }
    }
}
