/*
 * Draws one circle per adapter page from a 6dp unit: each dot sits in a slot two units wide, the
 * row is centred, and the current item's dot is white. Selecting a page only invalidates, while
 * redraw also remeasures, which is needed when the page count changes because the width depends on
 * it.
 */
package com.nt.app.uilib.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.nt.app.uilib.utils.Utils;

/**
 * A row of dots, one per page of the pager, the shown page's dot white and the others grey.
 */
public class PagerIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel size of the unit: radius is dot/2 and each slot is 2*dot wide, so the gap between
     * circles equals one dot.
     */
    private final int dot;
    private ViewPager pager;

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dot = Utils.convertDIP2PX(context, 6);
    }

    /** The adapter may come later; redraw once it is set. */
    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        redraw();
    }

    public void redraw() {
        requestLayout();
        invalidate();
    }

    private int count() {
        // Zero pages until a pager with an adapter is set, so measuring and drawing before that
        // give an empty row.
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(count() * dot * 2, widthMeasureSpec), resolveSize(dot * 2, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        // Centre of the first slot; e.g. width 200, dot 12 and 3 pages: the row is 72 wide, x = 64
        // + 12 = 76, and the centres are 76, 100 and 124.
        float x = (getWidth() - count * dot * 2) / 2f + dot;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == pager.getCurrentItem() ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * dot * 2, getHeight() / 2f, dot / 2f, paint);
        }
    }
}
