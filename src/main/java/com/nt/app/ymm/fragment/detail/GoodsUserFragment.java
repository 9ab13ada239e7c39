/*
 * Shows a cargo owner's profile from the GoodsRes passed under "model" and lets the viewer phone
 * that owner. initView fills the avatar, name, registration date, company lines and the check
 * marks, then wires button1 to makeCall. makeCall sends unverified viewers to showTip. Otherwise
 * it stores the number in cellPhone and either calls at once or requests CALL_PHONE with code 100,
 * leaving onRequestPermissionsResult to place the call.
 */
package com.nt.app.ymm.fragment.detail;

import android.Manifest;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.auth.AuthDriverFragment;
import com.nt.app.ymm.fragment.auth.AuthGoodsFragment;
import com.nt.app.ymm.models.GoodsRes;
import com.nt.app.ymm.tools.ImageTool;
import com.nt.app.ymm.widgets.AppDialogBuilder;

/**
 * 货主详情
 */

public class GoodsUserFragment extends BaseFragment {
    /**
     * Read from the arguments in initView and again by the button listener on each tap.
     */
    GoodsRes goodsRes;
    /**
     * Grays the first len characters. Passing 4 dims labels such as 公司名称 and leaves the value
     * after the full-width space in the default color.
     */
    private SpannableString format(String str, int len) {
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.input_gray_color)), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public void initView(View rootView, LayoutInflater inflater) {
        getToolbar().setTitle("货主详情");
        getToolbar().setBackButton(R.mipmap.icon_back);
        // Requires arguments that hold a serializable GoodsRes under "model".
        goodsRes = (GoodsRes) getArguments().getSerializable("model");
        ImageView imgView = (ImageView) rootView.findViewById(R.id.img);
        ImageTool.loadUser(getContext(), goodsRes.getHeadImgUrl(), imgView);
        ((TextView) rootView.findViewById(R.id.title1)).setText(goodsRes.getOwnerName());
        ((TextView) rootView.findViewById(R.id.title2)).setText(String.format("%s 注册", goodsRes.getRegistDate()));
        // Any auth value other than "0", null included, turns all three verification rows blue and
        // gives them a check icon.
        if (!"0".equals(goodsRes.getAuth())) {
            ((TextView) rootView.findViewById(R.id.text1)).setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            ((TextView) rootView.findViewById(R.id.text1)).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_checked, 0, 0, 0);
            ((TextView) rootView.findViewById(R.id.text2)).setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            ((TextView) rootView.findViewById(R.id.text2)).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_checked, 0, 0, 0);
            ((TextView) rootView.findViewById(R.id.text3)).setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            ((TextView) rootView.findViewById(R.id.text3)).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_checked, 0, 0, 0);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(format(String.format("公司名称　%s\n", goodsRes.getComName()), 4));
        // The last line has no trailing newline, so the TextView ends with the address.
        builder.append(format(String.format("详细地址　%s", goodsRes.getComAddr()), 4));
        ((TextView) rootView.findViewById(R.id.title)).setText(builder);
        rootView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               makeCall(goodsRes.getCellPhone());
            }
        });

    }


    /**
     * Account type "3" opens AuthDriverFragment and any other type opens AuthGoodsFragment; cancel
     * only closes the dialog.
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
        // Tests the viewer's own account, not goodsRes. Auth "0" returns after showing the dialog.
        if("0".equals(MyApp.getInstance().getAccount().getAuth())){
            showTip();
            return;
        }
        if(TextUtils.isEmpty(phone)){
            Utils.showToast(getContext(),"号码为空!");
        }else{
            // Kept in a field because the call may resume in onRequestPermissionsResult after the
            // permission prompt.
            cellPhone=phone==null?"":phone;
            int callPermission= ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
            // ACTION_CALL dials directly and needs CALL_PHONE. Requesting through the fragment
            // routes the answer to this fragment.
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
        // Depends on makeCall having stored cellPhone first.
        it.setData(Uri.parse("tel:"+cellPhone));
        startActivity(it);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 matches the request made in makeCall. Other codes are handled only by the
        // superclass call above.
        if(requestCode==100){
            // An empty result array, as when the request is cancelled, is treated as a denial and
            // shows a toast.
            if(grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
                tocall();
            }else{
                Utils.showToast(getContext(),"请先设置权限");
            }
        }
    }

    @Override
    public int layoutId() {
        // The layout that holds the img, title, title1, title2, text1 to text3 and button1 views
        // used by initView.
        return R.layout.goods_user;
    }
}
