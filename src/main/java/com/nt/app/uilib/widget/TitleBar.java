/*
 * Toolbar whose children come from its layout: each call looks up the back, title or right-side
 * container by id and fills it in. Right-side items are built in code, given 12dp side padding,
 * full height and the caller's listener, then appended in call order, so the first one added sits
 * leftmost in the container.
 */
package com.nt.app.uilib.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nt.app.uilib.R;
import com.nt.app.uilib.utils.Utils;

/**
 * The toolbar of ContainerActivity (layout uilib_container): back button, title and buttons on
 * the right.
 */
public class TitleBar extends RelativeLayout {

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the back button; until given another listener it finishes the activity. */
    public void setBackButton(int drawableRes) {
        // The layout must make uilib_back an ImageView, or this cast fails.
        ImageView back = (ImageView) getBackView();
        back.setImageResource(drawableRes);
        back.setVisibility(VISIBLE);
        // The default listener casts the view's context to Activity, so the bar must be inflated
        // with the Activity itself as its context.
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
    }

    public View getBackView() {
        return findViewById(R.id.uilib_back);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.uilib_title)).setText(title);
    }

    public void addRightImage(int drawableRes, OnClickListener listener) {
        ImageView image = new ImageView(getContext());
        image.setImageResource(drawableRes);
        addRight(image, listener);
    }

    public void addRightText(String text, int color, int textSizeSp, OnClickListener listener) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(color);
        // Given in sp, so the text follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setGravity(Gravity.CENTER);
        addRight(textView, listener);
    }

    private void addRight(View view, OnClickListener listener) {
        // Padding in pixels; e.g. at density 3, 12 * 3 + 0.5 rounds down to 36.
        int padding = Utils.convertDIP2PX(getContext(), 12);
        view.setPadding(padding, 0, padding, 0);
        view.setOnClickListener(listener);
        ((LinearLayout) findViewById(R.id.uilib_right)).addView(view,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
