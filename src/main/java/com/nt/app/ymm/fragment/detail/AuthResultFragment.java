/*
 * Shows a read-only profile of a user taken from the DriverModel passed in arguments under
 * "model": avatar, name, registration date and deposit. User type 4 then gets a company-name row,
 * and every other type gets three vehicle rows.
 */
package com.nt.app.ymm.fragment.detail;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.ymm.R;
import com.nt.app.ymm.models.DriverModel;
import com.nt.app.ymm.tools.ImageTool;
import com.nt.app.ymm.tools.ViewTool;

//认证结果
public class AuthResultFragment extends BaseFragment {
    @Override
    public int layoutId() {
        return R.layout.auth_result;
    }

    @Override
    public void initView(View v, LayoutInflater inflater) {
        // The status bar is tinted only on API 23 and above, and the third argument requests dark
        // status-bar icons over the light colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int color = Color.parseColor("#F7D050");
            StatusBarCompat.setStatusBarColor(getActivity(), color, true);
        }
        getToolbar().setVisibility(View.GONE);
        v.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        DriverModel driverModel = (DriverModel) getArguments().getSerializable("model");
        ImageView imgView = (ImageView) v.findViewById(R.id.img);
        ImageTool.loadUser(getContext(), driverModel.getHeadImgUrl(), imgView);
        TextView textView = (TextView) v.findViewById(R.id.text);
        textView.setText(driverModel.getName());
        textView = (TextView) v.findViewById(R.id.text1);
        textView.setText(driverModel.getRegistDate() + " 注册");
        TextView tab2View = (TextView) v.findViewById(R.id.tab2);
        //已交押金
        if (Float.parseFloat(driverModel.getDeposit()) == 0)
            tab2View.setText("该用户未交本平台押金");
        else {
            String str = "该用户已交押金：¥" + driverModel.getDeposit();
            SpannableString ss = new SpannableString(str);
            // Index 8 is where "¥" starts, after the seven-character label and its colon, so the
            // red span covers the currency sign and the amount. For example, deposit "500" gives
            // 12 characters, and characters 8 to 12 are "¥500".
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.google_red))
                    , 8, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tab2View.setText(ss);
        }
        //是否实名
        if ("0".equals(driverModel.getAuth())) {
            v.findViewById(R.id.header).setVisibility(View.GONE);
        }
        LinearLayout rootView = (LinearLayout) v.findViewById(R.id.root);

        if (driverModel.getUserType() == 4) {
            TextView textView1 = ViewTool.addTextView1(rootView, inflater, "公司名称");
            textView1.setText(driverModel.getComName());
        } else {

            TextView textView1 = ViewTool.addTextView1(rootView, inflater, "日常停靠地");
            textView1.setText(driverModel.getPortArea());
            textView1 = ViewTool.addTextView1(rootView, inflater, "车牌号码");
            textView1.setText(driverModel.getCarNo());
            // For example, carLen "9.6", typeName "X" and carAge "3" produce "9.6米 X 3年年龄".
            String str = String.format("%s米 %s %s年年龄", driverModel.getCarLen(), driverModel.getTypeName(), driverModel.getCarAge());
            textView1 = ViewTool.addTextView1(rootView, inflater, "车牌信息");
            textView1.setText(str);

        }
    }
}
