/*
 * Fills freight rows from GoodsRes items through EnhancedAdapter's newView and bindView pair.
 * newView inflates goods_item, caches its children in a ViewHolder tag, and wires userListener to
 * the name, the icon and both buttons. It wires itemListener to the whole row and gives each row a
 * horizontal RecyclerView with its own ImageRowAdapter. bindView rebuilds the label chips in
 * rootView, sets the price and deposit lines and refills the image row. It also tags every
 * clickable view, the row included, with the GoodsRes. Listeners are copied at creation, so both
 * setters must run before rows are built.
 */
package com.nt.app.ymm.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.R;
import com.nt.app.ymm.models.GoodsRes;
import com.nt.app.ymm.tools.ImageTool;

public class GoodsItemAdapter extends EnhancedAdapter<GoodsRes> {
    /**
     * Base spacing in pixels from Utils.convertDIP2PX(context, 2); chip height, margin and padding
     * are all multiples of it.
     */
    private int mpadding = 0;
    LayoutInflater inflater;

    public GoodsItemAdapter(Context context) {
        super(context);
        mpadding = Utils.convertDIP2PX(context, 2);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        GoodsRes goods = getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.startName.setText(goods.getStartName());
        holder.endName.setText(goods.getEndName());
        holder.paramView.setText(goods.getParam());
        ImageTool.loadUser(getContext(), goods.getHeadImgUrl(), holder.iconView);

        // 动态添加父容器的子view
        holder.rootView.removeAllViews();
        // One params object is shared by the chips: ten units high with a left margin of two
        // units. With mpadding 4, that is 40px high and 8px from the left.
        LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mpadding * 10);
        pa.setMargins(mpadding * 2, 0, 0, 0);
        // Each chip is added only when its text is non-empty, so a row shows anywhere from zero to
        // three chips.
        if (!TextUtils.isEmpty(goods.getLoadDate())) {
            TextView nameView = new TextView(getContext());
            nameView.setText(goods.getLoadDate() + "装");
            nameView.setTextSize(12);
            nameView.setGravity(Gravity.CENTER);
            nameView.setPadding(mpadding, mpadding, mpadding, mpadding);
            nameView.setBackgroundResource(R.drawable.line_rect);
            nameView.setLayoutParams(pa);
            holder.rootView.addView(nameView);
        }
        if (!TextUtils.isEmpty(goods.getTypeName())) {
            TextView nameView = new TextView(getContext());
            nameView.setBackgroundResource(R.drawable.line_rect);
            nameView.setText(goods.getTypeName());
            nameView.setPadding(mpadding, mpadding, mpadding, mpadding);
            nameView.setTextSize(12);
            nameView.setGravity(Gravity.CENTER);
            nameView.setLayoutParams(pa);
            holder.rootView.addView(nameView);
        }
        if (!TextUtils.isEmpty(goods.getPDATE())) {
            // With weight 1, this empty view takes the leftover space, which pushes the PDATE text
            // to the far end.
            View view1 = new View(getContext());
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mpadding * 10);
            pp.weight = 1;
            view1.setLayoutParams(pp);
            holder.rootView.addView(view1);

            // Unlike the other two chips, this one gets no line_rect background.
            TextView nameView = new TextView(getContext());
            nameView.setText(goods.getPDATE());
            nameView.setPadding(mpadding, mpadding, mpadding, mpadding);
            nameView.setTextSize(12);
            nameView.setGravity(Gravity.CENTER);
            nameView.setLayoutParams(pa);

            holder.rootView.addView(nameView);
        }
        holder.nameView.setText(goods.getOwnerName());
        // The price line is hidden when the price is empty or exactly "0".
        if (TextUtils.isEmpty(goods.getPrice()) || "0".equals(goods.getPrice())) {
            holder.priceView.setVisibility(View.GONE);
        } else {
            SpannableString s = new SpannableString("运费：¥" + goods.getPrice());
            ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.google_red));
            // The prefix "运费：" is 3 characters, so the red span starts at the ¥. A price of 1500
            // gives "运费：¥1500", colored from index 3 to 8.
            s.setSpan(span, 3, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.priceView.setText(s);
            holder.priceView.setVisibility(View.VISIBLE);
        }
        SpannableString s = new SpannableString("该用户已交押金：¥" + goods.getDeposit());
        ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.google_red));
        // The 8-character deposit prefix puts the red span from the ¥ to the end of the string.
        s.setSpan(span, 8, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.moneyView.setText(s);
        holder.btn1View.setTag(R.mipmap.ic_launcher, goods);
        holder.btn2View.setTag(R.mipmap.ic_launcher, goods);
        holder.nameView.setTag(R.mipmap.ic_launcher, goods);
        holder.iconView.setTag(R.mipmap.ic_launcher, goods);
        // Cleared first, so a recycled row never shows the previous goods' images.
        holder.imgAdapter.clear();
        // tipView is shown only when the goods has at least one image.
        if (goods.getImgList().size() == 0) {
            holder.tipView.setVisibility(View.GONE);
        } else {
            holder.imgAdapter.addAll(goods.getImgList());
            holder.tipView.setVisibility(View.VISIBLE);
        }

        // 刷新图片列表
        holder.imgAdapter.notifyDataSetChanged();

        // The row is tagged with the goods under the same key, where itemListener can read it; the
        // holder stays in the plain tag.
        view.setTag(R.mipmap.ic_launcher, goods);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        View v = inflater.inflate(R.layout.goods_item, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.iconView = (ImageView) v.findViewById(R.id.img);
        holder.nameView = (TextView) v.findViewById(R.id.text2);
        holder.startName = (TextView) v.findViewById(R.id.title1);
        holder.endName = (TextView) v.findViewById(R.id.title2);
        holder.paramView = (TextView) v.findViewById(R.id.text1);
        holder.priceView = (TextView) v.findViewById(R.id.price);
        // Lets the parameter text wrap across lines.
        holder.paramView.setSingleLine(false);
        holder.nameView.setOnClickListener(userListener);
        holder.iconView.setOnClickListener(userListener);
        holder.moneyView = (TextView) v.findViewById(R.id.text3);
        holder.rootView = (LinearLayout) v.findViewById(R.id.root);
        holder.btn1View = v.findViewById(R.id.button1);
        holder.btn2View = v.findViewById(R.id.button2);
        holder.tipView = v.findViewById(R.id.tip);
        // Each row gets its own nested horizontal list; the adapter lives in the holder and is
        // refilled on each bind.
        holder.rv = v.findViewById(R.id.can_content_view);
        holder.rv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        holder.imgAdapter = new ImageRowAdapter(getContext());
        holder.rv.setAdapter(holder.imgAdapter);
        holder.btn1View.setOnClickListener(userListener);
        holder.btn2View.setOnClickListener(userListener);
        // Taps on the row outside the wired children go to itemListener.
        v.setOnClickListener(itemListener);
        v.setTag(holder);
        return v;
    }

    private class ViewHolder {
        private ImageView iconView;
        private TextView startName, endName, paramView, moneyView, priceView;
        private View btn1View, btn2View;
        LinearLayout rootView;
        private ImageView tipView;
        ImageRowAdapter imgAdapter;
        RecyclerView rv;
        TextView nameView;
    }

    /**
     * Both listeners are read by newView when a row is created, not on bind.
     */
    private OnClickListener userListener, itemListener;

    public void setUserListener(OnClickListener userListener) {
        this.userListener = userListener;
    }

    public void setItemListener(OnClickListener itemListener) {
        this.itemListener = itemListener;
    }
}
