/*
 * Builds a form with phone, verification-code and password inputs, plus a confirm button, and
 * sends its requests through BaseFragment.postRequest. The code row's send button calls getCode,
 * which posts the phone to Constant.GETCODE and, on a code-100 reply, starts a countdown shown on
 * that button. The confirm button calls post, which posts phone, code and password to
 * Constant.forgetPwd and finishes the activity on code 100. Each button's selected state works as
 * a busy or cooldown flag that blocks repeat taps, and the running timer is kept in a field so
 * onDestroy can cancel it.
 */
package com.nt.app.ymm.fragment;

import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.R;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.Constant;
import com.nt.app.ymm.tools.ViewTool;

import java.util.HashMap;
import java.util.Map;

public class PassBackFragment extends BaseFragment {
    private EditText nameET;
    private EditText codeET, passET;
    private TextView sendBtn;
    /**
     * Running resend timer, or null when none is active; set by countDown() and cleared by
     * onFinish or onDestroy.
     */
    private CountDownTimer countDown;

    @Override
    public int layoutId() {
        return R.layout.custom_view;
    }

    /**
     * Asks the keyboard to hide for all three inputs, since any one of them may hold focus when
     * the user leaves or submits.
     */
    private void hide() {
        hideSoftInput(nameET);
        hideSoftInput(codeET);
        hideSoftInput(passET);
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {
        getToolbar().setBackButton(R.mipmap.icon_back);
        getToolbar().setTitle("找回密码");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            StatusBarCompat.setStatusBarColor(getActivity(), Color.parseColor("#ffffff"), true);
        getToolbar().getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                getActivity().finish();
            }
        });
        initLoadImg(null);
        LinearLayout root = (LinearLayout) view.findViewById(R.id.root);
        nameET = ViewTool.addEditTextLine(root, inflater, "输入您的手机号");
        // The returned array holds the code input at index 0 and the send button at index 1, so
        // the cast to EditText applies only to the first element.
        TextView[] codeEDs = ViewTool.addCodeEditText(root, inflater);
        codeET = (EditText) codeEDs[0];
        codeET.setHint("输入验证码");
        sendBtn = codeEDs[1];
        sendBtn.setText("获取验证码");
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays selected while a code request is in flight and through the
                // whole countdown, so taps in that time are ignored.
                if (sendBtn.isSelected())
                    return;
                getCode(v);
            }
        });
        passET = ViewTool.addEditTextLine(root, inflater, "设置密码");
        ViewTool.addEmpty(root, Utils.convertDIP2PX(getContext(), 30));
        ViewTool.addBtn(root, "确定").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post(v);
            }
        });
    }

    /**
     * Runs the checks in order (busy flag, phone, code, password) and stops at the first one that
     * fails with a toast; only when all pass does it mark the button busy and send the request.
     * Both callbacks clear the busy flag and the loading indicator before doing anything else, so
     * the form can be submitted again after any reply.
     */
    private void post(final View view) {
        hide();
        // Checked before validation, so a tap during an in-flight submit neither shows a toast nor
        // sends a duplicate.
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
            Utils.showToast(getContext(), "请输入密码");
            return;
        }
        view.setSelected(true);
        showLoadImg();
        Map<String, String> param = new HashMap<>();
        param.put("phone", nameET.getText().toString().trim());
        param.put("code", codeET.getText().toString().trim());
        param.put("password", passET.getText().toString().trim());
        postRequest(Constant.forgetPwd, param, new HttpCallBack<RespObj>() {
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
                // Only code 100 counts as success; any other code leaves the form open and shows
                // the server's msg so the user can correct input and retry.
                if (data.code == 100) {
                    // The activity may already be gone when the reply arrives, so it is checked
                    // before finishing.
                    if (getActivity() != null)
                        getActivity().finish();
                    Utils.showToast(getContext(), data.msg);
                } else {
                    Utils.showToast(getContext(), data.msg);
                }
            }
        });
    }

    /**
     * Needs only a non-empty phone. The busy flag set here is cleared on failure or a non-100
     * reply, but on success it is deliberately left set so the countdown keeps the button locked
     * until onFinish releases it.
     */
    private void getCode(final View view) {
        if (TextUtils.isEmpty(nameET.getText().toString().trim())) {
            Utils.showToast(getContext(), "请输入您的手机号");
            return;
        }
        view.setSelected(true);
        showLoadImg();
        Map<String, String> param = new HashMap<>();
        param.put("phone", nameET.getText().toString().trim());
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
        // Runs 60.5 s with 1 s ticks; integer division turns the remaining milliseconds into whole
        // seconds, e.g. 60500/1000 shows 60 on the first tick. The extra half second keeps each
        // tick away from a whole-second boundary, so a tick that is a few ms late (59495 ms) still
        // shows 59 instead of skipping to 58.
        countDown = new CountDownTimer(60500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendBtn.setText(String.format("%s", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                sendBtn.setText("获取验证码");
                sendBtn.setSelected(false);
                // Dropping the reference lets onDestroy see that no timer is running.
                countDown.cancel();
                countDown = null;
            }
        };
        countDown.start();
    }

    /**
     * Cancels a running countdown so its callbacks stop touching sendBtn after the fragment is
     * destroyed.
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
