/*
 * Runs a two-step phone change within one fragment class, choosing the step by whether arguments
 * were passed. With no arguments, the confirm button calls post1, which posts phone and code to
 * Constant.changePhoneStep1 and, on code 100, reopens this same fragment in a new activity with an
 * empty Bundle. That instance has non-null arguments, so its confirm button calls post2, which
 * posts to Constant.changePhoneStep2 and, on code 100, clears the stored account and restarts at
 * LauncherActivity. Both steps share getCode and the resend countdown, with each button's selected
 * state acting as a busy flag.
 */
package com.nt.app.ymm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.LauncherActivity;
import com.nt.app.ymm.models.PersonModel;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.Constant;

import java.util.HashMap;
import java.util.Map;

public class PhoneFragment extends BaseFragment {
    private EditText phoneET, codeET;
    private TextView sendBtn;
    /**
     * Running resend timer, or null when none is active; onDestroy cancels it.
     */
    private CountDownTimer countDown;

    @Override
    public int layoutId() {
        return R.layout.change_phone;
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {
        getToolbar().setBackButton(R.mipmap.icon_back);
        getToolbar().setTitle("修改手机号码");
        phoneET = (EditText) view.findViewById(R.id.input);
        codeET = (EditText) view.findViewById(R.id.code);
        // Any non-null arguments, even an empty Bundle, mark this as the second step, which only
        // changes the hint here.
        if (getArguments() != null)
            phoneET.setHint("输入新手机号码");
        sendBtn = (TextView) view.findViewById(R.id.button2);
        view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step is decided at tap time from getArguments(), the same test used for the
                // hint above.
                if (getArguments() == null)
                    post1(v);
                else
                    post2(v);
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected from the start of a code request until the countdown ends, so repeat
                // taps in that window are ignored.
                if (sendBtn.isSelected())
                    return;
                getCode(v);
            }
        });
    }

    /**
     * Validates phone then code before looking at the busy flag, so a tap during a pending request
     * still shows a toast for an empty field. The request map starts from Constant.makeParam() and
     * then gets phone and code added.
     */
    private void post1(final View view) {
        if (TextUtils.isEmpty(phoneET.getText().toString().trim())) {
            Utils.showToast(getContext(), "请输入手机号");
            return;
        }
        if (TextUtils.isEmpty(codeET.getText().toString().trim())) {
            Utils.showToast(getContext(), "请输入验证码");
            return;
        }
        if (view.isSelected())
            return;
        showLoadImg();
        view.setSelected(true);
        showLoadImg();
        Map<String, String> p = Constant.makeParam();
        p.put("phone", phoneET.getText().toString().trim());
        p.put("code", codeET.getText().toString().trim());
        postRequest(Constant.changePhoneStep1, p, new HttpCallBack<RespObj>() {
            @Override
            public void onfail() {
                view.setSelected(false);
                dismissLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onSuccess(RespObj data) {
                dismissLoadImg();
                view.setSelected(false);
                if (data.code == 100) {
                    // The empty Bundle is what makes the new instance call post2 instead of post1;
                    // passing null here would repeat step one.
                    FragmentUtil.navigateToInNewActivity(getActivity(), PhoneFragment.class, new Bundle());
                    // The step-one activity is finished so that going back from step two skips it.
                    getActivity().finish();
                } else
                    Utils.showToast(getContext(), data.msg);
            }
        });
    }

    /**
     * Same checks and busy-flag handling as post1, but posts to changePhoneStep2 and, on success,
     * ends the session instead of opening another screen.
     */
    private void post2(final View view) {
        if (TextUtils.isEmpty(phoneET.getText().toString().trim())) {
            Utils.showToast(getContext(), "请输入手机号");
            return;
        }
        if (TextUtils.isEmpty(codeET.getText().toString().trim())) {
            Utils.showToast(getContext(), "请输入验证码");
            return;
        }
        if (view.isSelected())
            return;
        view.setSelected(true);
        showLoadImg();
        Map<String, String> p = Constant.makeParam();
        p.put("phone", phoneET.getText().toString().trim());
        p.put("code", codeET.getText().toString().trim());
        postRequest(Constant.changePhoneStep2, p, new HttpCallBack<RespObj>() {
            @Override
            public void onfail() {
                view.setSelected(false);
                dismissLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onSuccess(RespObj data) {
                view.setSelected(false);
                dismissLoadImg();
                if (data.code == 100) {
                    Utils.showToast(getContext(), "修改成功，请重新登录");
                    getActivity().finish();
                    // Replaces the stored account with an empty PersonModel so the app no longer
                    // holds the old login.
                    MyApp.getInstance().setAccount(new PersonModel());
                    // Broadcasts the action "<package>.finish", which any receivers registered for
                    // it can use to close other open screens before the app restarts at
                    // LauncherActivity.
                    getActivity().sendBroadcast(new Intent(getActivity().getPackageName() + ".finish"));
                    Intent intent = new Intent(getContext(), LauncherActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                } else
                    Utils.showToast(getContext(), data.msg);
            }
        });
    }

    /**
     * Requests a code for whatever phone is typed. On a code-100 reply the busy flag stays set and
     * the countdown takes over; on failure or any other code the flag is cleared right away so the
     * user can retry.
     */
    private void getCode(final View view) {
        if (TextUtils.isEmpty(phoneET.getText().toString().trim())) {
            Utils.showToast(getContext(), "请输入手机号");
            return;
        }
        view.setSelected(true);
        showLoadImg();
        Map<String, String> param = new HashMap<>();
        param.put("phone", phoneET.getText().toString().trim());
        postRequest(Constant.GETCODE, param, new HttpCallBack<RespObj>() {
            @Override
            public void onfail() {
                view.setSelected(false);
                dismissLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onSuccess(RespObj data) {
                dismissLoadImg();
                if (data.code == 100) {
                    countDown();
                } else {
                    view.setSelected(false);
                    Utils.showToast(getContext(), data.msg);
                }
            }
        });
    }

    private void countDown() {
        // 60.5 s with 1 s ticks; the first tick shows 60500/1000 = 60, and the half-second offset
        // keeps slightly late ticks from skipping a number under integer division.
        countDown = new CountDownTimer(60500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendBtn.setText(String.format("%s", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                sendBtn.setText("获取验证码");
                sendBtn.setSelected(false);
                // Nulling the field tells onDestroy there is nothing left to cancel.
                countDown.cancel();
                countDown = null;
            }
        };
        countDown.start();
    }

    /**
     * Stops a countdown that is still running so it doesn't update sendBtn after the view is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
    }
}
