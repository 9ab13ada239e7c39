/*
 * Grid that reports the height of all its rows instead of scrolling, and can be told to skip its
 * own touch handling.
 */
package com.nt.app.uilib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * 不可滚动的gridview
 */
public class NoScrollGridView extends GridView {
  private boolean click;

  public NoScrollGridView(Context context) {
    super(context);
  }

  public NoScrollGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public boolean isClick() {
    return click;
  }

  public void setClick(boolean click) {
    this.click = click;
  }

  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // A measure spec keeps its size in the low 30 bits, so MAX_VALUE >> 2 is the largest size it
    // can hold. With AT_MOST, the grid adds up the height of every row.
    int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, expandSpec);
  }

  @Override public boolean onTouchEvent(MotionEvent ev) {
    // When click is set, the grid's own touch handling is skipped and the event is reported as
    // unhandled.
    if (click) {
      return false;
    } else {
      return super.onTouchEvent(ev);
    }
  }
}
