/*
 * Fills had_item rows from ChooseItem entries, each wrapping either a GoodsRes (type 0) or a
 * CarRes (any other type). It uses EnhancedAdapter's newView and bindView pair. newView inflates
 * the layout, caches the children in a ViewHolder tag, gives each row a horizontal image
 * RecyclerView, and wires userListener and itemListener. bindView picks a branch by type and
 * writes the wrapped record into the same holder. Goods rows show load-date and type chips plus
 * the image list; car rows show type/length and free-date chips and hide the image list. Listeners
 * are copied at creation, so the setters must run before rows are built.
 */
package com.nt.app.ymm.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.nt.app.ymm.models.CarRes;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.GoodsRes;
import com.nt.app.ymm.tools.ImageTool;

public class HadItemAdapter extends EnhancedAdapter<ChooseItem> {
    /**
     * Base spacing in pixels from Utils.convertDIP2PX(context, 2); chips are ten of it high, with
     * two of it as left margin.
     */
    private int mpadding = 0;
    LayoutInflater inflater;
    private int type;

    public HadItemAdapter(Context context) {
        super(context);
        mpadding = Utils.convertDIP2PX(context, 2);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ChooseItem chooseItem = getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        // Only 0 means goods; every other value casts the tag to CarRes, so the tag must match the
        // type or the cast throws.
        if (chooseItem.getType() == 0) {
            GoodsRes goods = (GoodsRes) chooseItem.getTag();
            holder.startName.setText(goods.getStartName());
            holder.endName.setText(goods.getEndName());
            holder.paramView.setText(goods.getParam());
            ImageTool.loadUser(getContext(), goods.getHeadImgUrl(), holder.iconView);

            // 动态添加父容器的子view
            holder.rootView.removeAllViews();
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mpadding * 10);
            pa.setMargins(mpadding * 2, 0, 0, 0);
            // Chips are added only for non-empty texts, so a goods row shows zero, one or two
            // chips.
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
            holder.nameView.setText(goods.getOwnerName());
            holder.nameView.setTag(R.mipmap.ic_launcher, goods);
            holder.iconView.setTag(R.mipmap.ic_launcher, goods);

            // Refilled on every bind, so a recycled row drops the last item's images; the list
            // stays visible even when it is empty.
            holder.imgAdapter.clear();
            holder.imgAdapter.addAll(goods.getImgList());
            holder.imgAdapter.notifyDataSetChanged();
            // Set back to visible because an earlier car bind on this recycled row may have hidden
            // it.
            holder.rv.setVisibility(View.VISIBLE);
        } else {
            CarRes car = (CarRes) chooseItem.getTag();
            holder.startName.setText(car.getStartName());
            holder.endName.setText(car.getEndName());
            // 动态添加父容器的子view
            holder.rootView.removeAllViews();
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mpadding * 10);
            pa.setMargins(mpadding * 2, 0, 0, 0);
            // Car rows always get exactly two chips, even when fields are empty. For example, type
            // "X" and length "9.6" read "X / 9.6米".
            TextView nameView = new TextView(getContext());
            nameView.setText(String.format("%s / %s米", car.getTypeName(), car.getCarLen()));
            nameView.setTextSize(12);
            nameView.setGravity(Gravity.CENTER);
            nameView.setPadding(mpadding, mpadding, mpadding, mpadding);
            nameView.setBackgroundResource(R.drawable.line_rect);
            nameView.setLayoutParams(pa);
            holder.rootView.addView(nameView);

            TextView nameView2 = new TextView(getContext());
            nameView2.setText(String.format("%s 空车", car.getFreeDate()));
            nameView2.setTextSize(12);
            nameView2.setGravity(Gravity.CENTER);
            nameView2.setPadding(mpadding, mpadding, mpadding, mpadding);
            nameView2.setBackgroundResource(R.drawable.line_rect);
            nameView2.setLayoutParams(pa);
            holder.rootView.addView(nameView2);

            holder.nameView.setText(car.getName());
            holder.nameView.setTag(R.mipmap.ic_launcher, car);
            holder.iconView.setTag(R.mipmap.ic_launcher, car);
            ImageTool.loadUser(getContext(), car.getHeadImgUrl(), holder.iconView);
            // Car entries carry no images, so the nested list is hidden.
            holder.rv.setVisibility(View.GONE);
        }
        // The buttons carry the ChooseItem, while name and icon carry the GoodsRes or CarRes. A
        // shared userListener must therefore check which type it receives.
        holder.button1.setTag(R.mipmap.ic_launcher, chooseItem);
        holder.button2.setTag(R.mipmap.ic_launcher, chooseItem);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        View v = inflater.inflate(R.layout.had_item, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.iconView = (ImageView) v.findViewById(R.id.img);
        holder.nameView = (TextView) v.findViewById(R.id.text2);
        holder.startName = (TextView) v.findViewById(R.id.title1);
        holder.endName = (TextView) v.findViewById(R.id.title2);
        holder.paramView = (TextView) v.findViewById(R.id.text1);
        // The listener references are read here, so later setter calls do not reach rows already
        // inflated.
        holder.nameView.setOnClickListener(userListener);
        holder.iconView.setOnClickListener(userListener);
        holder.rootView = (LinearLayout) v.findViewById(R.id.root);
        holder.tipView = v.findViewById(R.id.tip);
        holder.button1 = v.findViewById(R.id.button1);
        holder.button2 = v.findViewById(R.id.button2);
        holder.rv = v.findViewById(R.id.can_content_view);
        holder.rv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        holder.imgAdapter = new ImageRowAdapter(getContext());
        holder.rv.setAdapter(holder.imgAdapter);
        // bindView sets no keyed tag on the row view itself, so itemListener receives only the row
        // view.
        v.setOnClickListener(itemListener);
        holder.button1.setOnClickListener(userListener);
        holder.button2.setOnClickListener(userListener);
        v.setTag(holder);
        return v;
    }

    private class ViewHolder {
        /**
         * The buttons are held as ImageViews, so the layout's button1 and button2 must be
         * ImageViews or the lookup cast fails.
         */
        private ImageView iconView, button1, button2;
        private TextView startName, endName, paramView;
        LinearLayout rootView;
        private ImageView tipView;
        ImageRowAdapter imgAdapter;
        RecyclerView rv;
        TextView nameView;
    }

    /**
     * Copied onto the views in newView.
     */
    private OnClickListener userListener, itemListener;

    public void setUserListener(OnClickListener userListener) {
        this.userListener = userListener;
    }

    public void setItemListener(OnClickListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setType(int type) {
        this.type = type;
    }

}
