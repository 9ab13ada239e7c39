/*
 * Builds form rows in code. Each helper inflates or creates a view, appends it to the end of the
 * given LinearLayout, and returns the input or button that the caller wires up. Rows appear in
 * call order, so the order of calls sets the form's layout. Layouts are inflated without a parent,
 * so their root layout_* attributes are dropped and addView gives them the LinearLayout's default
 * params.
 */
package com.nt.app.ymm.tools;

import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.R;

public class ViewTool {
    /* 添加行 */
    static public EditText addEditTextLine(LinearLayout linearLayout, LayoutInflater inflater, String hint) {
        // Same as addEditText with the divider shown.
        return addEditText(linearLayout, inflater, hint, true);
    }

    static public EditText addEditText(LinearLayout linearLayout, LayoutInflater inflater, String hint, boolean line) {
        View view = inflater.inflate(R.layout.two_edit, null);
        linearLayout.addView(view);
        EditText editText = view.findViewById(R.id.input);
        // When line is false, the divider keeps whatever visibility the layout gives it.
        if (line)
            view.findViewById(R.id.line).setVisibility(View.VISIBLE);
        editText.setHint(hint);
        return editText;
    }


    /* 添加行 */
    static public TextView[] addCodeEditText(LinearLayout linearLayout, LayoutInflater inflater) {
        // Returns a two-element array: index 0 is the input and index 1 is the button1 view, with
        // both dividers made visible.
        View view = inflater.inflate(R.layout.two_edit, null);
        linearLayout.addView(view);
        EditText editText = view.findViewById(R.id.input);
        view.findViewById(R.id.line).setVisibility(View.VISIBLE);
        view.findViewById(R.id.line1).setVisibility(View.VISIBLE);
        TextView button = view.findViewById(R.id.button1);
        button.setVisibility(View.VISIBLE);
        return new TextView[]{editText, button};
    }


    /* 添加行 */
    static public void addEmpty(LinearLayout linearLayout, int h) {
        // h is used as raw pixels, unlike the padding in addBtn, which is converted from 10.
        View space = new View(linearLayout.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h);
        space.setLayoutParams(params);
        linearLayout.addView(space);
    }

    /* 添加按钮 */
    static public TextView addBtn(LinearLayout linearLayout, String title) {
        TextView button = new TextView(linearLayout.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(params);
        linearLayout.addView(button);
        // pd is the value Utils.convertDIP2PX returns for 10, applied as equal padding on all four
        // sides.
        int pd = Utils.convertDIP2PX(linearLayout.getContext(), 10);

        button.setPadding(pd, pd, pd, pd);
        button.setTextSize(14f);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(ContextCompat.getColor(linearLayout.getContext(), R.color.white));
        button.setBackgroundResource(R.drawable.btn_blue);
        button.setText(title);
        return button;
    }


    /* 添加分段选项 */
    static public TextView[] segItems(LinearLayout linearLayout, LayoutInflater inflater, String[] segs) {
        // One TextView per string, in order. Each tag holds its position, so a shared click
        // listener can tell which segment was tapped: {"A","B","C"} get tags 0, 1 and 2.
        TextView[] textViews = new TextView[segs.length];
        int index = 0;
        // A single params object, shared by every segment: zero width with weight 1 splits the
        // row's width equally, so three segments each take a third. Changing it later affects all
        // of them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        for (String str : segs) {
            LinearLayout group = (LinearLayout) inflater.inflate(R.layout.seg_item, null);
            TextView textView = group.findViewById(R.id.title);
            textView.setText(str);
            textView.setTag(index);
            textViews[index] = textView;
            textViews[index].setSingleLine(true);
            // Puts the down-arrow icon at the right edge of each segment's text.
            textViews[index].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.icon_arror_down, 0);
            group.setLayoutParams(params);
            linearLayout.addView(group);
            index++;
        }
        return textViews;
    }

    /* 添加选项 */
    static public EditText addEditText2(LinearLayout linearLayout, LayoutInflater inflater, String name) {
        // Titled input row with the fixed hint "请输入"; only the input is returned, and the title is
        // set once.
        View view = inflater.inflate(R.layout.two_edit_2, null);
        linearLayout.addView(view);
        EditText editText = view.findViewById(R.id.input);
        editText.setHint("请输入");
        TextView titleText = view.findViewById(R.id.title);
        titleText.setText(name);
        return editText;
    }

    /* 添加选项 */
    static public TextView addTextView(LinearLayout linearLayout, LayoutInflater inflater, String name) {
        // Titled display row whose value view has the hint "请选择"; the caller fills its text, as
        // from a picker.
        View view = inflater.inflate(R.layout.two_text_2, null);
        linearLayout.addView(view);
        TextView editText = view.findViewById(R.id.input);
        editText.setHint("请选择");
        TextView titleText = view.findViewById(R.id.title);
        titleText.setText(name);
        return editText;
    }

    /* 添加选项 */
    static public TextView addTextView1(LinearLayout linearLayout, LayoutInflater inflater, String name) {
        View view = inflater.inflate(R.layout.two_text_2, null);
        linearLayout.addView(view);
        TextView editText = view.findViewById(R.id.input);
        TextView titleText = view.findViewById(R.id.title);
        titleText.setText(name);
        // Same layout as addTextView, but without a hint and with any compound drawables on the
        // value view cleared.
        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        return editText;
    }

}
