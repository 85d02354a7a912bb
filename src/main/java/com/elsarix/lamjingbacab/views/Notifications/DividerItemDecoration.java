/*
 * Draws the theme's list divider after each child of a RecyclerView: below it in a vertical list,
 * or to its right in a horizontal one. The constructor reads the drawable from the theme and
 * checks the orientation. getItemOffsets reserves the drawable's intrinsic height or width past
 * every item, and onDrawOver paints the divider into that gap, on top of the item content. Both
 * callbacks read the one orientation field, so changing it changes both spacing and drawing.
 */
package com.elsarix.lamjingbacab.views.Notifications;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * This array has a single entry, so obtainStyledAttributes returns the theme's list divider at
     * index 0.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider,
    };
    public static final int VERTICAL_LIST = 1;
    public static final int HORIZONTAL_LIST = 0;
    private Drawable mDivider;
    private int mOrientation;
    public DividerItemDecoration(Context context, int orientation){
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        // The TypedArray goes back to its pool here, which is why the drawable is read from it
        // first.
        a.recycle();
        setOrientation(orientation);
    }


    public void setOrientation(int orientation) {
        // Only the two constants are accepted. Any other value, for example 2, throws, so
        // mOrientation always holds 0 or 1.
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Any value other than VERTICAL_LIST means HORIZONTAL_LIST, because setOrientation allows
        // only those two.
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }

    }


    /**
     * The strip spans the parent's width inside its padding. For each child it starts at the
     * child's bottom plus the bottom margin and is the intrinsic height tall. For example, a
     * bottom of 200, a margin of 8 and a height of 2 give a strip from 208 to 210.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // Only children currently attached to the parent are visited, and the last one gets a
        // divider too.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * This mirrors drawVertical on the other axis. The strip spans the parent's height inside its
     * padding and starts at each child's right edge plus its right margin.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            // Thickness is the intrinsic width, the same space getItemOffsets reserves.
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item, the last included, gets the same extra space: the height at the bottom or
        // the width at the right, where the draw methods paint.
        if (mOrientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
