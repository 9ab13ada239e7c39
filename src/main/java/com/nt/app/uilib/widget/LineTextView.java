/*
 * Draws a short bar, 15 dp wide, centred under the text of a text view while the view is chosen,
 * and makes the view taller to leave room for it. The bar colour and the starting flag come from
 * XML attributes, or from defaults when the view is built in code. setChoose changes the flag and
 * the selected state together, then redraws.
 */
package com.nt.app.uilib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.nt.app.uilib.R;
import com.nt.app.uilib.utils.Utils;

public class LineTextView extends AppCompatTextView {
  private Paint paint;
  /**
   * Bar stroke width in pixels. onMeasure adds it to the height, and onDraw uses it as the
   * distance from the bar's centre to the bottom edge.
   */
  private int height = 0;
  private int lineColor = 0;
  private boolean hadLine;

  public LineTextView(Context context) {
    super(context);
    init(null, 0);
  }

  public LineTextView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public LineTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs);
    init(attrs, defStyleAttr);
  }

  private void init(AttributeSet attrs, int defStyleAttr) {
    paint = new Paint();
    paint.setAntiAlias(true);
    if (attrs != null) {
      TypedArray typedArray =
          getContext().obtainStyledAttributes(attrs, R.styleable.LineText, defStyleAttr, 0);
      lineColor = typedArray.getColor(R.styleable.LineText_lineColor, Color.BLACK);
      hadLine = typedArray.getBoolean(R.styleable.LineText_hadLine, false);
      typedArray.recycle();
      // A view built from XML gets a 5 dp bar. A view built in code gets a 2 dp bar in the input
      // colour, and its flag stays false.
      height = Utils.convertDIP2PX(getContext(), 5);
      paint.setStrokeWidth(height);
    } else {
      height = Utils.convertDIP2PX(getContext(), 2);
      lineColor = ContextCompat.getColor(getContext(), R.color.input_color);
      paint.setStrokeWidth(height);
    }
    paint.setColor(lineColor);
    if (hadLine) {
      // Keeps the selected state in step with the flag, so state-based text colours match the bar.
      setSelected(true);
    }
  }

  public void setChoose(boolean chosen) {
    hadLine = chosen;
    setSelected(chosen);
    invalidate();
  }

  public void setChoose(boolean chosen, int color) {
    hadLine = chosen;
    // Changes only the bar colour. The one-argument form keeps whatever colour the paint already
    // has.
    paint.setColor(color);
    setSelected(chosen);
    invalidate();
  }

  public boolean isChoose() {
    return hadLine;
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int width = widthSize;
    int height;
    if (heightMode == MeasureSpec.EXACTLY) {
      height = heightSize + this.height;
    } else {
      // Without an exact height, the height is the text size plus 20 dp plus twice the bar width.
      // For example, 42 px text at density 3 with a 5 dp bar gives 42 + 60 + 30 = 132 px.
      height = (int) getTextSize() + Utils.convertDIP2PX(getContext(), 20) + this.height * 2;
    }
    setMeasuredDimension(width, height);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (hadLine) {
      // Centres the bar. On a 300 px view at density 2 the bar is 30 px long and runs from x 135
      // to 165.
      int x = (getWidth() - Utils.convertDIP2PX(getContext(), 15)) / 2;
      float y = getHeight() - this.height;
      canvas.drawLine(x, y, x + Utils.convertDIP2PX(getContext(), 15), y, paint);
    }
  }

  /**
   * Replaces the text line-height setting. Here the value becomes the bar thickness and its
   * offset, and both measuring and drawing use it.
   */
  @Override public void setLineHeight(int height) {
    this.height = height;
    paint.setStrokeWidth(this.height);
  }
}
