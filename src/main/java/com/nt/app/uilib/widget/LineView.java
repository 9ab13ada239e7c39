/*
 * Draws a full-width line along the bottom of a text view while the view is chosen. The text
 * colour is kept equal to the line colour. The colour starts from XML attributes or a default.
 * setChoose switches line and text together between the input colour and the hint colour, then
 * redraws.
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

public class LineView extends AppCompatTextView {
  private Paint paint;
  private int height = 0;
  private int lineColor = 0;
  private boolean hadLine;

  public LineView(Context context) {
    super(context);
    init(null, 0);
  }

  public LineView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public LineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
      // A view built from XML gets a 1 dp line. A view built in code gets a 2 dp line in the input
      // colour.
      height = Utils.convertDIP2PX(getContext(), 1);
    } else {
      height = Utils.convertDIP2PX(getContext(), 2);
      lineColor = ContextCompat.getColor(getContext(), R.color.input_color);
    }
    paint.setStrokeWidth(height);
    paint.setColor(lineColor);
    // The text takes the line colour from the start.
    setTextColor(lineColor);
  }

  public void setChoose(boolean chosen) {
    hadLine = chosen;
    // Chosen gives the input colour and unchosen gives the hint colour, for both the paint and the
    // text.
    if (hadLine) {
      lineColor = ContextCompat.getColor(getContext(), R.color.input_color);
    } else {
      lineColor = ContextCompat.getColor(getContext(), R.color.input_hint_color);
    }
    paint.setColor(lineColor);
    setTextColor(lineColor);
    invalidate();
  }

  public void setChoose(boolean chosen, int color) {
    hadLine = chosen;
    // Sets only the line colour. The text colour stays as it was.
    paint.setColor(color);
    invalidate();
  }

  public boolean isChoose() {
    return hadLine;
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (hadLine) {
      // The stroke is centred on y. A 3 px line therefore covers height − 4.5 to height − 1.5 and
      // ends half its width above the bottom edge.
      float y = getHeight() - this.height;
      canvas.drawLine(0, y, getWidth(), y, paint);
    }
  }

  @Override public void setLineHeight(int height) {
    this.height = height;
    paint.setStrokeWidth(this.height);
  }
}
