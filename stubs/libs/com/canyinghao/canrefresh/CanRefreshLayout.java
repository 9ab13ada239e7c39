// Stand-in for CanRefresh (com.canyinghao.canrefresh), which no registry serves: written from the app's
// calls only. Wraps its can_content_view child: a pull down while that child is at its top calls
// onRefresh, a pull up while it is at its bottom calls onLoadMore, each only while enabled and not
// already running; refreshComplete and loadMoreComplete end them. No header or footer is drawn.
package com.canyinghao.canrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class CanRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    private float downY;
    private boolean pulled;

    public CanRefreshLayout(Context context) {
        super(context);
    }

    public CanRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CanRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void refreshComplete() {
        refreshing = false;
    }

    public void loadMoreComplete() {
        loadingMore = false;
    }

    /** The child with id can_content_view, else the first child. */
    private View content() {
        int id = getResources().getIdentifier("can_content_view", "id", getContext().getPackageName());
        for (int i = 0; i < getChildCount(); i++) {
            if (id != 0 && getChildAt(i).getId() == id) return getChildAt(i);
        }
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /** Watches every gesture on the way to the children; the children still scroll as usual. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                float threshold = 48 * getResources().getDisplayMetrics().density;
                View content = content();
                if (pulled || Math.abs(dy) < threshold) break;
                if (dy > 0 && refreshEnabled && !refreshing
                        && (content == null || !content.canScrollVertically(-1))) {
                    pulled = true;
                    refreshing = true;
                    if (refreshListener != null) refreshListener.onRefresh();
                } else if (dy < 0 && loadMoreEnabled && !loadingMore
                        && (content == null || !content.canScrollVertically(1))) {
                    pulled = true;
                    loadingMore = true;
                    if (loadMoreListener != null) loadMoreListener.onLoadMore();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Keeps the gesture when no child takes it (an empty list), so a pull still reaches this layout. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return refreshEnabled || loadMoreEnabled || super.onTouchEvent(ev);
    }
}
