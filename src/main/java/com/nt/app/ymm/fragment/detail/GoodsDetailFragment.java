/*
 * Shows one cargo listing from the GoodsRes passed under "model" as a ListView. An optional square
 * image banner sits in the list header, followed by two rows: one describes the goods and route,
 * the other the owner's company. initView builds the views and adapter, reads the model and calls
 * setData, which fills the banner and wires the contact button. The two ChooseItem rows are added
 * afterwards, and the adapter draws both sections from the same goods field. Contacting the owner
 * runs an auth check, an optional CALL_PHONE request with code 100, then tocall with the number
 * held in cellPhone.
 */
package com.nt.app.ymm.fragment.detail;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.adapter.PagerIndicator;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.uilib.widget.AutoLoopViewPager;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.adapter.BannerAdapter;
import com.nt.app.ymm.adapter.EnhancedAdapter;
import com.nt.app.ymm.fragment.auth.AuthDriverFragment;
import com.nt.app.ymm.fragment.auth.AuthGoodsFragment;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.GoodsRes;
import com.nt.app.ymm.models.Images;
import com.nt.app.ymm.tools.ImageTool;
import com.nt.app.ymm.tools.WXTool;
import com.nt.app.ymm.widgets.AppDialogBuilder;

import java.util.ArrayList;

/**
 * 货物详情
 */

public class GoodsDetailFragment extends BaseFragment {
    /**
     * Inflated without a parent in initView and added as the list header. setData removes it again
     * when the listing has no images.
     */
    View headerView;
    private PagerIndicator indicator;
    /**
     * Shared by the share button, setData and ItemAdapter.bindView. Each of them reads it only
     * after initView has assigned it.
     */
    private GoodsRes goods;
    private ItemAdapter itemAdapter;
    private TextView btnView;
    private AutoLoopViewPager mCircleViewPager;
    ListView lv;
    private SpannableString format(String str, int len) {
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.input_gray_color)), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
    @Override
    public void initView(View rootView, LayoutInflater inflater) {
        getToolbar().setTitle("货源详情");
        getToolbar().setBackButton(R.mipmap.icon_back);
        // The listener builds its title and description only on tap, so goods is already set even
        // though it is assigned further down.
        getToolbar().addRightImage(R.mipmap.icon_wx, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A start name A and end name B give the title 【A-B】货源求车; the listing's param text
                // becomes the description.
                String title=String.format("【%s-%s】货源求车",goods.getStartName(),goods.getEndName());
                String desc=String.format("%s",goods.getParam());
                WXTool.shareUrl(getContext(),goods.getShareUrl(),title,desc);
            }
        });
        initLoadImg(null);
        lv=(ListView) rootView.findViewById(R.id.can_content_view);
        headerView = inflater.inflate(R.layout.goods_header, null);
        ((CanRefreshLayout) rootView.findViewById(R.id.refresh)).setLoadMoreEnabled(false);
        ((CanRefreshLayout) rootView.findViewById(R.id.refresh)).setRefreshEnabled(false);
        mCircleViewPager = (AutoLoopViewPager) headerView.findViewById(R.id.circle_page);
        indicator = (PagerIndicator) headerView.findViewById(R.id.pagerIndicator);
        RelativeLayout.LayoutParams headerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Multiplying and dividing by 600 leaves the screen width unchanged, so the banner is
        // square. A 1080-pixel-wide screen gives a 1080-pixel-high pager.
        headerLp.height = Utils.getScreenWidth(getContext()) * 600 / 600;
        mCircleViewPager.setLayoutParams(headerLp);
        // The indicator is bound before the pager has an adapter. setData calls redraw once the
        // adapter is attached.
        indicator.setViewPager(mCircleViewPager);
        // Must come before setData, which may remove this header again.
        lv.addHeaderView(headerView);
        itemAdapter=new ItemAdapter(getContext());
        lv.setAdapter(itemAdapter);
        btnView=(TextView)rootView.findViewById(R.id.button1);
        btnView.setText("联系货主");
        btnView.setVisibility(View.VISIBLE);
        goods = (GoodsRes) getArguments().getSerializable("model");
        setData();
        // The first row keeps ChooseItem's default type and the second is set to 1.
        // getItemViewType reports these types to choose the goods layout or the owner layout.
        ChooseItem item=new ChooseItem();
        itemAdapter.addItem(item);
        ChooseItem item2=new ChooseItem();
        item2.setType(1);
        itemAdapter.addItem(item2);
        // Rows are added after setData, so the adapter draws them with goods already set.
        itemAdapter.notifyDataSetChanged();
    }
    private void setData(){
        ArrayList<Images> imgList=new ArrayList<>();
        for (String url:goods.getImgList()) {
            imgList.add(new Images(url));
        }
        BannerAdapter adapter=new BannerAdapter(getContext(),imgList);
        mCircleViewPager.setAdapter(adapter);
        indicator.redraw();
        // With no images, the banner header is removed instead of being shown as an empty square.
        if(imgList.size()==0){
            lv.removeHeaderView(headerView);
        }
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               makeCall(goods.getCellPhone());
            }
        });
    }
    /**
     * Offers verification: account type "3" opens AuthDriverFragment and any other type opens
     * AuthGoodsFragment.
     */
    private void showTip(){
        new AppDialogBuilder(getContext()).setTitle(R.string.tip).setMessage("通过认证，即可联系货主").setPositiveButton(R.string.verfy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if("3".equals(MyApp.getInstance().getAccount().getType())){
                    FragmentUtil.navigateToInNewActivity(getActivity(), AuthDriverFragment.class, null);
                }else{
                    FragmentUtil.navigateToInNewActivity(getActivity(), AuthGoodsFragment.class, null);
                }
            }
        }).setNegativeButton(R.string.cancel,null).create().show();
    }
    private void makeCall(String phone){
        // Checks the logged-in account, not the listing's owner. Auth "0" shows the verification
        // dialog and returns.
        if("0".equals(MyApp.getInstance().getAccount().getAuth())){
            showTip();
            return;
        }
        if(TextUtils.isEmpty(phone)){
            Utils.showToast(getContext(),"号码为空!");
        }else{
            // Saved so that tocall can still reach the number if the permission answer arrives
            // later.
            cellPhone=phone==null?"":phone;
            int callPermission= ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
            // ACTION_CALL needs CALL_PHONE granted. The fragment's requestPermissions delivers the
            // result to this fragment's onRequestPermissionsResult.
            if (callPermission != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{ Manifest.permission.CALL_PHONE},100);
            }else{
                tocall();
            }
        }
    }
    private String cellPhone;
    private void tocall(){
        Intent it=new Intent(Intent.ACTION_CALL);
        it.setData(Uri.parse("tel:"+cellPhone));
        startActivity(it);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==100){
            // An empty result array, as when the request is cancelled, is treated like a denial.
            if(grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
                tocall();
            }else{
                Utils.showToast(getContext(),"请先设置权限");
            }
        }
    }
    /**
     * Draws both sections from the fragment's goods and format. A ChooseItem's type only selects
     * the layout.
     */
    private class ItemAdapter extends EnhancedAdapter<ChooseItem> {
        public ItemAdapter(Context context) {
            super(context);
        }
        @Override
        protected void bindView(View view, Context context, int index) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // Goods section: four gray-labelled lines for name, size, loading date and memo, then
            // the publish date and the route's start and end.
            if(getItemViewType(index)==0){
                SpannableStringBuilder builder=new SpannableStringBuilder();
                builder.append(format(String.format("货物名称　%s\n",goods.getGoodsName()),4));
                // Weight, length, width and diameter fill the size line in that order, followed by
                // the required car type.
                builder.append(format(String.format("货物大小　%s吨 长%s米 宽%s米 直径%s米 %s\n",goods.getWeight(),goods.getLen(),goods.getWidth(),goods.getDiameter(),goods.getNeed_car_type()),4));
                builder.append(format(String.format("装　　卸　%s\n",goods.getLoadDate()),4));
                builder.append(format(String.format("备　　注　%s\n",goods.getMemo()),4));
                holder.text1.setText(builder);
                holder.title3.setText(goods.getPDATE()+" 发布");
                holder.title1.setText(goods.getStartName());
                holder.title2.setText(goods.getEndName());
            }else{
                // Owner section: company name and address, avatar, owner name and registration
                // date. Check marks appear when the listing's auth is not "0", null included.
                SpannableStringBuilder builder=new SpannableStringBuilder();
                builder.append(format(String.format("公司名称　%s\n",goods.getComName()),4));
                builder.append(format(String.format("公司地址　%s\n",goods.getComAddr()),4));
                // In this layout title1 holds the view with id title, so the company lines go
                // there, while title2 and title3 take the name and the date.
                holder.title1.setText(builder);
                ImageTool.loadUser(getContext(),goods.getHeadImgUrl(),holder.imgView);
                holder.title2.setText(goods.getOwnerName());
                holder.title3.setText(goods.getRegistDate()+" 注册");
                if (!"0".equals(goods.getAuth())) {
                    holder.text1.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                    holder.text2.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                    holder.text3.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                    holder.text1.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_checked, 0, 0, 0);
                    holder.text2.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_checked, 0, 0, 0);
                    holder.text3.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_checked, 0, 0, 0);
                }
            }
        }
        @Override
        protected View newView(Context context, int index, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            View convertView=null;
            // Each type inflates its own layout and looks up only the views its bindView branch
            // uses. Type-0 rows therefore leave text2, text3 and imgView null.
            if(getItemViewType(index)==0){
                convertView = LayoutInflater.from(context).inflate(R.layout.goods_item_1, parent, false);
                holder.title3 = (TextView)convertView.findViewById(R.id.title3);
                holder.title1 = (TextView)convertView.findViewById(R.id.title1);
                holder.title2 = (TextView)convertView.findViewById(R.id.title2);
            }else{
                convertView = LayoutInflater.from(context).inflate(R.layout.goods_item_2, parent, false);
                holder.title1 = (TextView)convertView.findViewById(R.id.title);
                holder.imgView = (ImageView)convertView.findViewById(R.id.img);
                holder.title2 = (TextView)convertView.findViewById(R.id.title1);
                holder.title3 = (TextView)convertView.findViewById(R.id.title2);
                holder.text2 = (TextView)convertView.findViewById(R.id.text2);
                holder.text3 = (TextView)convertView.findViewById(R.id.text3);
            }
            // Both layouts have a text1. It shows the goods details in type-0 rows and the first
            // verification row in type-1 rows.
            holder.text1 = (TextView)convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
            return convertView;
        }
        @Override
        public int getItemViewType(int position) {
            // Returns the stored ChooseItem type, which has to be 0 or 1 to stay within
            // getViewTypeCount.
            return getItem(position).getType();
        }
        @Override
        public int getViewTypeCount() {
            // Two view types keep the two row layouts in separate recycle pools, so a goods row is
            // never drawn into an owner row's view.
            return 2;
        }
    }
    /**
     * Holds one row's views. newView stores it as the row's tag and bindView reads it back.
     */
    private class ViewHolder{
        TextView text1;
        TextView text2;
        TextView text3;
        TextView title1;
        TextView title2;
        TextView title3;
        ImageView imgView;
    }
    @Override
    public int layoutId() {
        // A list layout that contains the refresh, can_content_view and button1 views that
        // initView looks up.
        return R.layout.list_layout;
    }
}
