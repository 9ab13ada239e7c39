/*
 * Resets the login password using an SMS code. initView builds a form with phone, code,
 * new-password and confirmation fields, plus a code button and a submit button. The code button
 * calls getCode, which posts the trimmed phone number; on a server code of 100 it starts a
 * 60-second countdown shown on the button, and the button's selected flag blocks repeat requests
 * until the countdown ends or the request fails. The submit button calls post, which validates all
 * fields and sends them. On success it clears the stored account, broadcasts a finish intent and
 * restarts at LauncherActivity.
 */
package com.nt.app.ymm.fragment;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.LauncherActivity;
import com.nt.app.ymm.models.PersonModel;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.Constant;
import com.nt.app.ymm.tools.ViewTool;

import java.util.HashMap;
import java.util.Map;

public class ChangePassFragment extends BaseFragment {

    private EditText nameET;
    private EditText codeET;
    private EditText passET;
    private EditText repassET;

    private TextView codeBtn;
    /**
     * Holds the running resend timer, or null when none is active; onFinish and onDestroy both
     * cancel and null it.
     */
    private CountDownTimer countDown;


    @Override
    public void initView(View view, LayoutInflater inflater) {
        getToolbar().setBackButton(R.mipmap.icon_back);
        getToolbar().setTitle("修改登录密码");
        initLoadImg(null);

        LinearLayout root = (LinearLayout) view.findViewById(R.id.root);
        nameET = ViewTool.addEditTextLine(root, inflater, "输入您的手机号");
        nameET.setInputType(InputType.TYPE_CLASS_PHONE);
        // addCodeEditText returns the code input at index 0 and the request button at index 1, and
        // the cast and setters below depend on that order.
        TextView[] tvs = ViewTool.addCodeEditText(root, inflater);
        codeET = (EditText) tvs[0];
        codeET.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeET.setHint("输入验证码");
        codeBtn = tvs[1];
        codeBtn.setText("获取验证码");
        codeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means a code request is in flight or the countdown is running; getCode
                // sets it, and only a failure, a non-100 reply or onFinish clears it.
                if (codeBtn.isSelected())
                    return;
                getCode(v);
            }
        });
        passET = ViewTool.addEditTextLine(root, inflater, "输入新密码");
        repassET = ViewTool.addEditTextLine(root, inflater, "确认新密码");


        ViewTool.addEmpty(root, Utils.convertDIP2PX(getContext(), 30));
        View btn = ViewTool.addBtn(root, "确定");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post(v);
            }
        });
    }


    private void countDown() {
        // 60500 ms with 1000 ms ticks: the first tick computes 60500/1000 = 60 by integer
        // division, so the label starts at 60 rather than 59 and counts down from there.
        countDown = new CountDownTimer(60500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                codeBtn.setText(String.format("%s", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                codeBtn.setText("获取验证码");
                codeBtn.setSelected(false);
                // Nulling the finished timer leaves onDestroy nothing to cancel.
                countDown.cancel();
                countDown = null;
            }
        };
        countDown.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops later ticks and onFinish from touching codeBtn after the fragment
        // is destroyed.
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
    }

    private void getCode(final View v) {
        if (TextUtils.isEmpty(nameET.getText().toString().trim())) {
            Utils.showToast(getContext(), "请输入您的手机号");
            return;
        }
        // v is codeBtn, and selecting it before the request keeps the click guard closed; after a
        // 100 reply it stays selected until the countdown's onFinish.
        v.setSelected(true);
        showLoadImg();
        Map<String, String> map = new HashMap<>();
        map.put("phone", nameET.getText().toString().trim());

        postRequest(Constant.GETCODE, map, new HttpCallBack<RespObj>() {
            @Override
            public void onfail() {
                v.setSelected(false);
                dismissLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onSuccess(RespObj obj) {
                dismissLoadImg();
                if (obj.code == 100) {
                    countDown();
                } else {
                    v.setSelected(false);
                    Utils.showToast(getContext(), obj.msg);
                }
            }
        });
    }

    private void post(final View view) {
        // Selected marks a change request in flight, so extra taps on the submit button are
        // dropped until a callback clears it.
        if (view.isSelected())
            return;

        if (TextUtils.isEmpty(nameET.getText().toString().trim())) {
            Utils.showToast(getContext(), "请输入您的手机号");
            return;
        }
        if (TextUtils.isEmpty(codeET.getText().toString().trim())) {
            Utils.showToast(getContext(), "请输入验证码");
            return;
        }
        if (TextUtils.isEmpty(passET.getText().toString().trim())) {
            Utils.showToast(getContext(), "新密码不能为空");
            return;
        }
        if (TextUtils.isEmpty(repassET.getText().toString().trim())) {
            Utils.showToast(getContext(), "确认新密码不能为空");
            return;
        }
        // The comparison runs on trimmed text, so entries that differ only in surrounding spaces
        // count as equal, and the trimmed values are what get sent.
        if (!passET.getText().toString().trim().equals(repassET.getText().toString().trim())) {
            Utils.showToast(getContext(), "两次密码不一致");
            return;
        }

        view.setSelected(true);
        showLoadImg();
        // Unlike getCode, this map starts from Constant.makeParam(), so whatever base entries it
        // supplies are sent along with the four fields.
        Map<String, String> map = Constant.makeParam();
        map.put("phone", nameET.getText().toString().trim());
        map.put("code", codeET.getText().toString().trim());
        map.put("password", passET.getText().toString().trim());
        map.put("confirmPwd", repassET.getText().toString().trim());
        postRequest(Constant.changePwd, map, new HttpCallBack<RespObj>() {
            @Override
            public void onfail() {
                view.setSelected(false);
                dismissLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onSuccess(RespObj obj) {
                view.setSelected(false);
                dismissLoadImg();
                if (obj.code == 100) {
                    Utils.showToast(getContext(), "修改成功，请重新登录");
                    // A fresh PersonModel replaces the stored account, and the package-scoped
                    // finish broadcast goes out before LauncherActivity starts and this activity
                    // finishes, so the user has to log in again.
                    MyApp.getInstance().setAccount(new PersonModel());
                    getActivity().sendBroadcast(new Intent(getActivity().getPackageName() + ".finish"));
                    Intent intent = new Intent(getContext(), LauncherActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                } else {
                    // Any non-100 reply shows the generic server error, not obj.msg.
                    Utils.showToast(getContext(), R.string.server_err);
                }
            }
        });
    }

    @Override
    public int layoutId() {
        return R.layout.custom_view;
    }
}
