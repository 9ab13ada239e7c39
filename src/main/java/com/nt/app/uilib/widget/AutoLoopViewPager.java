/*
 * Advances the pager on the main-thread handler: the next runnable moves one page forward, wraps
 * to 0, and reposts itself every 3 seconds. Start and stop add or remove that one pending post.
 * With the touch hold on, finger down removes it and lifting restarts the full interval. Page
 * listeners are also kept in a local list so setCurrentItem(int) can notify them again when the
 * page does not change.
 */
package com.nt.app.uilib.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewPager that, between startAutoScroll and stopAutoScroll, moves on a page every few seconds,
 * from the last back to the first.
 */
public class AutoLoopViewPager extends ViewPager {

    private static final int INTERVAL = 3000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private boolean running;
    private boolean stopScrollWhenTouch;

    /**
     * Reposts itself even with no adapter or a single page, so polling goes on until
     * stopAutoScroll; e.g. with 4 pages, item 3 goes to (3+1)%4 = 0.
     */
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1)
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            handler.postDelayed(this, INTERVAL);
        }
    };

    public AutoLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        running = true;
        // Removing first leaves a single pending post, so calling start twice does not double the
        // speed.
        handler.removeCallbacks(next);
        handler.postDelayed(next, INTERVAL);
    }

    public void stopAutoScroll() {
        running = false;
        handler.removeCallbacks(next);
    }

    /** Whether a finger on the pager holds the auto scroll until it is lifted. */
    public void setStopScrollWhenTouch(boolean stop) {
        stopScrollWhenTouch = stop;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Acts only while running, so a touch never starts a scroll that was stopped; lifting
        // calls startAutoScroll, which waits a whole INTERVAL again.
        if (stopScrollWhenTouch && running) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN)
                handler.removeCallbacks(next);
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                startAutoScroll();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        super.addOnPageChangeListener(listener);
        // Recorded here too, so setCurrentItem(int) can call the listeners itself.
        listeners.add(listener);
    }

    /** Unlike ViewPager, tells onPageSelected also when the page is already the current one. */
    @Override
    public void setCurrentItem(int item) {
        // Worked out before super, because afterwards the current item may already equal item.
        boolean same = item == getCurrentItem();
        super.setCurrentItem(item);
        if (same && getAdapter() != null && item < getAdapter().getCount()) {
            // Loops over a copy so that a listener adding another listener during the callback
            // does not disturb the iteration.
            for (OnPageChangeListener listener : new ArrayList<>(listeners))
                listener.onPageSelected(item);
        }
    }
}
