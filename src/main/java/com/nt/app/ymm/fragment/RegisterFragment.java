/*
 * Builds a sign-up form with phone, verification-code and password inputs, a pair of mutually
 * exclusive type buttons, and a confirm button. The code row's send button calls getCode, which
 * posts the phone to Constant.GETCODE and starts a resend countdown on a code-100 reply. The
 * confirm button calls register, which checks every field and a type choice, then posts them to
 * Constant.REGISTER and finishes the activity on code 100. Both requests also handle a string
 * error body by showing its JSON msg. Button selected states act as busy flags and as the type
 * choice, and the countdown timer is kept in a field so onDestroy can cancel it.
 */
package com.nt.app.ymm.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.InputType;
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

import org.json.JSONObject;

public class RegisterFragment extends BaseFragment {
    private EditText nameET;
    private EditText codeET, passET;
    private TextView sendBtn;
    /**
     * The two type buttons; their selected state is the user's choice, and the click listeners
     * keep at most one of them selected.
     */
    private View driverView, goodsView;
    /**
     * Running resend timer, or null when none is active.
     */
    private CountDownTimer countDown;


    @Override
    public int layoutId() {
        return R.layout.custom_view;
    }

    /**
     * Hides the keyboard for each input, since any of them may have focus when the form is
     * submitted or closed.
     */
    private void hideSoft() {
        hideSoftInput(nameET);
        hideSoftInput(codeET);
        hideSoftInput(passET);
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            StatusBarCompat.setStatusBarColor(getActivity(), Color.parseColor("#ffffff"), true);
        getToolbar().setBackButton(R.mipmap.icon_back);
        getToolbar().getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                hideSoft();
            }
        });
        initLoadImg(null);
        getToolbar().setTitle("注册");
        LinearLayout root = (LinearLayout) view.findViewById(R.id.root);
        nameET = ViewTool.addEditTextLine(root, inflater, "输入您的手机号");
        // Phone input type opens a dial-pad keyboard; the verification code below is limited to
        // digits the same way.
        nameET.setInputType(InputType.TYPE_CLASS_PHONE);
        TextView[] codeEDs = ViewTool.addCodeEditText(root, inflater);
        codeET = (EditText) codeEDs[0];
        codeET.setHint("输入验证码");
        codeET.setInputType(InputType.TYPE_CLASS_NUMBER);
        sendBtn = codeEDs[1];
        sendBtn.setText("获取验证码");
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendBtn.isSelected())
                    return;
                getCode(v);
            }
        });

        passET = ViewTool.addEditTextLine(root, inflater, "设置密码");
        // Combining the text class with the password variation masks the typed characters.
        passET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Inflated without a parent and then added to root below, so it appears after the password
        // field and before the spacer and confirm button.
        View choose = inflater.inflate(R.layout.choose, null);
        driverView = choose.findViewById(R.id.button1);
        goodsView = choose.findViewById(R.id.button2);
        // Selecting one type always deselects the other. Neither starts selected, which is why
        // register refuses to submit until one is tapped.
        driverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driverView.setSelected(true);
                goodsView.setSelected(false);
            }
        });
        goodsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsView.setSelected(true);
                driverView.setSelected(false);
            }
        });
        root.addView(choose);
        ViewTool.addEmpty(root, Utils.convertDIP2PX(getContext(), 30));
        ViewTool.addBtn(root, "确定").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register(v);
            }
        });
    }

    /**
     * Checks the busy flag, then phone, code, password and type in that order, and stops at the
     * first failure with a toast. When every check passes, the button is marked busy and all four
     * values are posted; each callback clears the busy flag and loading indicator so a failed
     * attempt can be retried.
     */
    private void register(final View view) {
        hideSoft();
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
        // Both buttons start unselected, so without this check the type would default to "4" below
        // without the user choosing.
        if (!driverView.isSelected() && !goodsView.isSelected()) {
            Utils.showToast(getContext(), "请选择类型");
            return;
        }
        view.setSelected(true);
        showLoadImg();
        Map<String, String> param = new HashMap<>();
        param.put("phone", nameET.getText().toString().trim());
        param.put("code", codeET.getText().toString().trim());
        param.put("password", passET.getText().toString().trim());
        // Driver selected sends "3"; otherwise "4", which by the check above means the goods
        // button was chosen.
        param.put("type", driverView.isSelected() ? "3" : "4");
        postRequest(Constant.REGISTER, param, new HttpCallBack<RespObj>() {
            @Override
            public void onfail() {
                view.setSelected(false);
                dismissLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }

            // Error body passed as a string is parsed as JSON and its "msg" is shown. If it is not
            // JSON or has no "msg", the server error text is shown instead. Loading and
            // button state are already reset by then.
            @Override
            public void onfail(Context context, String err) {
                dismissLoadImg();
                view.setSelected(false);
                try {
                    JSONObject jo = new JSONObject(err);
                    Utils.showToast(getContext(), jo.getString("msg"));
                } catch (Exception e) {
                    Utils.showToast(getContext(), R.string.server_err);
                }
            }

            @Override
            public void onSuccess(RespObj data) {
                view.setSelected(false);
                dismissLoadImg();
                // Code 100 is success and closes the screen; any other code keeps the form open
                // and shows the server's msg.
                if (data.code == 100) {
                    // The activity may be gone by the time the reply arrives, so it is checked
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
     * Sets the busy flag before the request so a quick second tap is ignored. Failure or a non-100
     * reply clears it at once, while success leaves it set for the countdown to release in
     * onFinish.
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

            // Same handling as in register(): show the JSON "msg" if present, otherwise the server
            // error text.
            @Override
            public void onfail(Context context, String err) {
                dismissLoadImg();
                view.setSelected(false);
                try {
                    JSONObject jo = new JSONObject(err);
                    Utils.showToast(getContext(), jo.getString("msg"));
                } catch (Exception e) {
                    Utils.showToast(getContext(), R.string.server_err);
                }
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
        // 60.5 s total with 1 s ticks; the first tick shows 60500/1000 = 60. The half-second
        // offset means a slightly late tick, e.g. at 59495 ms, still shows 59 under integer
        // division instead of skipping a number.
        countDown = new CountDownTimer(60500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendBtn.setText(String.format("%s", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                sendBtn.setText("获取验证码");
                sendBtn.setSelected(false);
                // Clearing the field tells onDestroy no timer is left to cancel.
                countDown.cancel();
                countDown = null;
            }
        };
        countDown.start();
    }

    /**
     * Cancels a running countdown so its tick and finish callbacks stop touching sendBtn after the
     * fragment is destroyed.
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
