/*
 * onMeasure and onLayout walk the visible children with the same wrapping rule, so a child that
 * measuring placed on a new row is laid out there too. Changing the rule in only one method would
 * misplace children. The same gap separates children within a row and separates rows.
 */
package com.solralix.moneytree.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when
 * the next child does not fit. Holds the PropertyView option chips of the order page.
 */
public class FlowLayout extends ViewGroup {

    private int spacing;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 10 dp converted to pixels; at density 2 this gives 20 px.
        spacing = (int) (10 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED width there is no limit, so every child stays on one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // measureChild subtracts this view's padding from the spec, so no child measures wider
            // than the row.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The x > 0 check means a child wider than the row is not wrapped again and again; it
            // sits alone at the start of its own row.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            // usedWidth is taken before the spacing is added, so the trailing gap is not counted
            // in the width.
            usedWidth = Math.max(usedWidth, x);
            x += spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Example: maxWidth 200, spacing 20, three children each 90 wide and 40 high. The first
        // two fit at x 0 and 110, ending at exactly 200. The third wraps to y 60. The result is
        // width 200 and height 60 + 40 = 100, plus padding, capped by resolveSize.
        setMeasuredDimension(resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The row width here comes from the bounds the parent assigned, minus padding, rather than
        // from the measure spec.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (x > 0 && x + width > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            // Each child keeps its measured size, offset by the left and top padding.
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + width, getPaddingTop() + y + height);
            x += width + spacing;
            rowHeight = Math.max(rowHeight, height);
        }
    }
}
