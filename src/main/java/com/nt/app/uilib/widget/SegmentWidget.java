/*
 * Row of text segments used as a single-choice selector. XML attributes supply the text colour
 * list and separate backgrounds for the first, middle and last segments. setText builds one text
 * view per label and gives all of them the same click listener. chooseItem selects the segment at
 * an index, clears the rest and records the index for getLastPos.
 */
package com.nt.app.uilib.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nt.app.uilib.R;
import com.nt.app.uilib.utils.Utils;

public class SegmentWidget extends LinearLayout {
  private ColorStateList textColor;
  private Drawable leftBg;
  private Drawable centerBg;
  private Drawable rightBg;
  /**
   * Index from the last chooseItem call. It is 0 before any call, which matches the segment that
   * setText selects first.
   */
  private int lastPos = 0;

  public SegmentWidget(Context context) {
    super(context);
    init(null, 0);
  }

  public SegmentWidget(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public SegmentWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(attrs, 0);
  }

  private void init(AttributeSet attrs, int defStyleAttr) {
    if (attrs != null) {
      TypedArray typedArray =
          getContext().obtainStyledAttributes(attrs, R.styleable.SegmentWidget, defStyleAttr, 0);
      textColor = typedArray.getColorStateList(R.styleable.SegmentWidget_segColor);
      leftBg = typedArray.getDrawable(R.styleable.SegmentWidget_leftBg);
      centerBg = typedArray.getDrawable(R.styleable.SegmentWidget_centerBg);
      rightBg = typedArray.getDrawable(R.styleable.SegmentWidget_rightBg);
      typedArray.recycle();
    }
  }

  public void setText(String[] texts, OnClickListener listener) {
    int padding = Utils.convertDIP2PX(getContext(), 8);
    // Each call appends new segments after any that are already present.
    for (int i = 0; i < texts.length; i++) {
      TextView textView = new TextView(getContext());
      textView.setTextColor(textColor);
      textView.setPadding(padding, padding, padding, padding);
      textView.setTextSize(12);
      // The tag holds the segment's Integer index, so the shared listener can tell which segment
      // was clicked.
      textView.setTag(i);
      textView.setGravity(Gravity.CENTER);
      textView.setText(texts[i]);
      textView.setOnClickListener(listener);
      // The first segment starts selected. With a single label, it gets only the left background.
      if (i == 0) {
        textView.setSelected(true);
        textView.setBackground(leftBg);
      } else if (i == texts.length -1){
        textView.setBackground(rightBg);
      } else {
        textView.setBackground(centerBg);
      }
      addView(textView);
    }
  }

  public int getLastPos() {
    return lastPos;
  }

  public void chooseItem(int pos) {
    lastPos = pos;
    for (int i = 0; i < getChildCount(); i++) {
      // Every child is cast to TextView, so only segments from setText should be added. An
      // out-of-range pos leaves every segment unselected.
      TextView child = (TextView) getChildAt(i);
      if (pos == i) {
        child.setSelected(true);
      } else {
        child.setSelected(false);
      }
    }
  }
}
