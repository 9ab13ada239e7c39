/*
 * Fills route rows for car offers from CarRes items through the newView and bindView pair of
 * EnhancedAdapter. newView inflates car_item, looks up its children into a ViewHolder stored as
 * the view's plain tag, and attaches userListener to both buttons, the name and the icon. bindView
 * reads that holder back and writes one CarRes into it. Every clickable child gets the CarRes
 * under the R.mipmap.ic_launcher tag key, so one shared listener can tell which record was tapped.
 * Because newView copies the listener at creation, setUserListener has to be called before rows
 * are built.
 */
package com.nt.app.ymm.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nt.app.ymm.R;
import com.nt.app.ymm.models.CarRes;
import com.nt.app.ymm.tools.ImageTool;

public class CarItemAdapter extends EnhancedAdapter<CarRes> {

    public CarItemAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        CarRes car = getItem(position);
        ViewHolder holder = (CarItemAdapter.ViewHolder) view.getTag();

        holder.startName.setText(car.getStartName());
        holder.endName.setText(car.getEndName());
        // Type and length are joined with a slash and a metre suffix; for example, type "X" and
        // length "9.6" give "X / 9.6米".
        holder.typeName.setText(String.format("%s / %s米", car.getTypeName(),car.getCarLen()));
        holder.descView.setText(String.format("%s 空车", car.getFreeDate()));
        holder.nameView.setText(car.getName());
        holder.timeView.setText(car.getPDATE());
        SpannableString s = new SpannableString("该用户已交押金：¥"+car.getDeposit());
        ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(getContext(),R.color.google_red));
        // The prefix before ¥ is 8 characters, so the red span starts at the ¥. A deposit of 200
        // makes a 12-character string, colored from index 8 to 12.
        s.setSpan(span,8,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.moneyView.setText(s);
        // Tags are rewritten on every bind, so a recycled row always reports the car it currently
        // shows.
        holder.btn1View.setTag(R.mipmap.ic_launcher,car);
        holder.btn2View.setTag(R.mipmap.ic_launcher,car);
        holder.nameView.setTag(R.mipmap.ic_launcher,car);
        holder.iconView.setTag(R.mipmap.ic_launcher,car);
        ImageTool.loadUser(getContext(),car.getHeadImgUrl(),holder.iconView);
        // An isLocal of "1" shows tipView and hides backView; any other value, null included, does
        // the reverse.
        if ("1".equals(car.getIsLocal())){
            holder.backView.setVisibility(View.GONE);
            holder.tipView.setVisibility(View.VISIBLE);
        }else{
            holder.backView.setVisibility(View.VISIBLE);
            holder.tipView.setVisibility(View.GONE);
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        View v = inflater.inflate(R.layout.car_item, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.iconView = (ImageView) v.findViewById(R.id.img);
        holder.startName = (TextView) v.findViewById(R.id.title1);
        holder.endName = (TextView) v.findViewById(R.id.title2);
        holder.typeName = (TextView) v.findViewById(R.id.text1);
        holder.descView = (TextView) v.findViewById(R.id.desc);
        holder.nameView = (TextView) v.findViewById(R.id.text2);
        holder.moneyView = (TextView) v.findViewById(R.id.text3);
        holder.timeView = (TextView) v.findViewById(R.id.time);
        holder.tipView = (TextView) v.findViewById(R.id.tip);
        holder.backView = v.findViewById(R.id.back);
        holder.btn1View = v.findViewById(R.id.button1);
        holder.btn2View = v.findViewById(R.id.button2);
        // The listener reference is read now, so a later setUserListener call does not reach rows
        // already created.
        holder.btn1View.setOnClickListener(userListener);
        holder.btn2View.setOnClickListener(userListener);
        holder.nameView.setOnClickListener(userListener);
        holder.iconView.setOnClickListener(userListener);
        v.setTag(holder);
        return v;
    }

    /**
     * Caches the child lookups of one row, kept in the row view's plain tag.
     */
    private class ViewHolder {
        private ImageView iconView;
        private TextView startName, endName,typeName,descView,nameView,moneyView;
        private View btn1View,btn2View;
        private TextView timeView,tipView;
        View backView;
    }

    private OnClickListener userListener;

    public void setUserListener(OnClickListener userListener) {
        this.userListener = userListener;
    }
}
