/*
 * Shows a driver's profile from the CarRes passed in the arguments under "model", and lets the
 * viewer phone that driver. initView fills the header, the verification rows, the deposit line and
 * the vehicle lines once, then wires the button to makeCall. makeCall first sends unverified
 * viewers to showTip, then checks the CALL_PHONE permission. When the permission has to be
 * requested, the number waits in cellPhone and onRequestPermissionsResult finishes the call under
 * request code 100.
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
import com.nt.app.ymm.models.CarRes;
import com.nt.app.ymm.tools.ImageTool;
import com.nt.app.ymm.widgets.AppDialogBuilder;

/**
 * 司机简介
 */

public class DriverFragment extends BaseFragment {
    /**
     * Set in initView from the arguments and read again by the call button's listener each time it
     * is tapped.
     */
    CarRes carRes;

    /**
     * Returns str with its first len characters in gray. Passing 4 dims a four-character label
     * such as 车牌号码, while the value after the full-width space keeps the default color.
     */
    private SpannableString format(String str, int len) {
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.input_gray_color)), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public void initView(View rootView, LayoutInflater inflater) {
        getToolbar().setBackButton(R.mipmap.icon_back);
        getToolbar().setTitle("司机简介");
        // Requires arguments that hold a serializable CarRes under "model".
        carRes = (CarRes) getArguments().getSerializable("model");
        ImageView imgView = (ImageView) rootView.findViewById(R.id.img);
        ImageTool.loadUser(getContext(), carRes.getHeadImgUrl(), imgView);
        ((TextView) rootView.findViewById(R.id.title1)).setText(carRes.getName());
        ((TextView) rootView.findViewById(R.id.title2)).setText(String.format("%s 注册", carRes.getRegistDate()));
        // Any auth value other than "0", null included, turns the first two rows blue and gives
        // them a check icon. text3 gets its text below but no styling here.
        if (!"0".equals(carRes.getAuth())) {
            ((TextView) rootView.findViewById(R.id.text1)).setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            ((TextView) rootView.findViewById(R.id.text1)).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_checked, 0, 0, 0);
            ((TextView) rootView.findViewById(R.id.text2)).setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
            ((TextView) rootView.findViewById(R.id.text2)).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_checked, 0, 0, 0);
        }
        ((TextView) rootView.findViewById(R.id.text3)).setText("已在公安网核实过身份");
        // The prefix is nine characters long, so a red span starting at index 8 covers the ¥ sign
        // plus the amount. A deposit of 500 gives length 12 and a span over 8..12, which is
        // "¥500".
        SpannableString spannableString = new SpannableString("该用户已交押金：¥" + carRes.getDeposit());
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.google_red)), 8, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) rootView.findViewById(R.id.desc)).setText(spannableString);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Both lines pass 4 so that only the label is gray. The first line ends in a newline so
        // the two lines stack in one TextView.
        builder.append(format(String.format("车牌号码　%s\n", carRes.getCarNo()), 4));
        builder.append(format(String.format("车辆信息　%s米 %s %s车龄", carRes.getCarLen(), carRes.getTypeName(), carRes.getCarAge()), 4));
        ((TextView) rootView.findViewById(R.id.title)).setText(builder);
        rootView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone number is read from carRes when the button is tapped, not captured at
                // setup.
                makeCall(carRes.getCellPhone());
            }
        });

    }


    /**
     * Offers the verification screen. Account type "3" opens AuthDriverFragment and any other type
     * opens AuthGoodsFragment; cancel only closes the dialog.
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
    private void makeCall(String phone) {
        // The logged-in account's auth decides here, not the driver's. A value of "0" stops at the
        // dialog.
        if("0".equals(MyApp.getInstance().getAccount().getAuth())){
            showTip();
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            Utils.showToast(getContext(), "号码为空!");
        } else {
            // Stored in a field because, when permission must be requested, the call resumes later
            // in onRequestPermissionsResult, which has no argument for the number.
            cellPhone = phone == null ? "" : phone;
            int callPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
            // ACTION_CALL dials directly and needs CALL_PHONE granted. Requesting through the
            // fragment sends the answer back to this fragment.
            if (callPermission != PackageManager.PERMISSION_GRANTED) {
                // Request code 100 must match the check in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
            } else {
                tocall();
            }
        }
    }

    private String cellPhone;

    private void tocall() {
        Intent it = new Intent(Intent.ACTION_CALL);
        // Uses the number saved by makeCall, so makeCall must have run first.
        it.setData(Uri.parse("tel:" + cellPhone));
        startActivity(it);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // An empty result array, as when the request is cancelled, counts as a denial and
            // shows a toast instead of calling.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                tocall();
            } else {
                Utils.showToast(getContext(), "请先设置权限");
            }
        }
    }

    @Override
    public int layoutId() {
        // The layout that holds the img, title, title1, title2, text1 to text3, desc and button1
        // views that initView looks up.
        return R.layout.driver_detail;
    }
}
