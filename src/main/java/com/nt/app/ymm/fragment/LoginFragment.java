/*
 * Login screen with two modes that share one input: password login and SMS-code login. The nameTab
 * and codeTab tabs switch between them and reconfigure codeET, its label, the code button and the
 * forgot-password link. The forgot-password and register links open PassBackFragment and
 * RegisterFragment in new activities, and storage read/write permissions are requested when either
 * is missing. The code button runs a request-then-countdown flow, with the button's selected flag
 * blocking repeats. login validates the fields, picks the code or password endpoint from the
 * active tab, and on a 100 reply opens MainActivity and stores the returned account.
 */
package com.nt.app.ymm.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.uilib.widget.LineTextView;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.MainActivity;
import com.nt.app.ymm.models.PersonModel;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.Constant;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment {
    private EditText nameET;
    /**
     * Holds either the password or the SMS code, depending on which tab is chosen; each tab switch
     * clears it.
     */
    private EditText codeET;
    private TextView codeLabel;
    private LineTextView nameTab;
    private LineTextView codeTab;
    private TextView codeBtn;
    private CountDownTimer countDown;

    @Override
    public void initView(View view, LayoutInflater inflater) {
        // The transparent status bar and translucent window are applied only on API 23 (M) and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarCompat.setStatusBarColor(getActivity(), Color.TRANSPARENT, true);
            StatusBarCompat.setTranslucent(getActivity().getWindow(), true);
        }

        getToolbar().setVisibility(View.GONE);
        initLoadImg(null);
        nameET = (EditText) view.findViewById(R.id.phone);
        codeET = (EditText) view.findViewById(R.id.code);
        codeLabel = (TextView) view.findViewById(R.id.text);
        codeBtn = (TextView) view.findViewById(R.id.button3);
        codeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeBtn.isSelected())
                    return;
                getCode(v);
            }
        });

        view.findViewById(R.id.forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentUtil.navigateToInNewActivity(getActivity(), PassBackFragment.class, null);
            }
        });
        view.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentUtil.navigateToInNewActivity(getActivity(), RegisterFragment.class, null);
            }
        });
        nameTab = (LineTextView) view.findViewById(R.id.button1);
        codeTab = (LineTextView) view.findViewById(R.id.button2);
        nameTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning early when this tab is already chosen keeps a repeat tap from clearing
                // what the user typed.
                if (nameTab.isChoose())
                    return;
                codeTab.setChoose(false);
                nameTab.setChoose(true);

                view.findViewById(R.id.line).setVisibility(View.GONE);
                codeBtn.setVisibility(View.GONE);

                view.findViewById(R.id.forget).setVisibility(View.VISIBLE);

                // Password mode masks the input; the code button and divider are hidden above and
                // the forgot link is shown.
                codeET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                codeET.setText("");
                codeET.setHint("请输入您的密码");

                codeLabel.setText("密　码");
            }
        });
        codeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeTab.isChoose())
                    return;
                codeTab.setChoose(true);
                nameTab.setChoose(false);

                view.findViewById(R.id.line).setVisibility(View.VISIBLE);

                codeBtn.setVisibility(View.VISIBLE);

                // Code mode uses numeric input, shows the code button and divider, and hides the
                // forgot link.
                codeET.setInputType(InputType.TYPE_CLASS_NUMBER);
                codeET.setText("");

                view.findViewById(R.id.forget).setVisibility(View.GONE);

                codeLabel.setText("验证码");
                codeET.setHint("请输入验证码");
            }
        });
        // Runs the nameTab listener so the screen starts in password mode, unless nameTab already
        // reports chosen and the listener returns early.
        nameTab.performClick();

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(v);
            }
        });


        // Both storage permissions are requested together when either one is missing, under
        // request code 100, which onRequestPermissionsResult matches.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // An empty result array, as Android returns when the request is interrupted, also
            // shows the prompt to grant permissions.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED|| grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                Utils.showToast(getContext(), "请先设置权限");
            }
        }
    }

    private void getCode(final View v) {
        if (TextUtils.isEmpty(nameET.getText().toString().trim())) {
            Utils.showToast(getContext(), "请输入您的手机号");
            return;
        }
        // Selecting codeBtn keeps its click guard closed while the request runs; a 100 reply
        // leaves it selected until the countdown's onFinish.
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


    private void countDown() {
        // The first tick reads 60500/1000 = 60 by integer division, so the label counts down from
        // 60 before onFinish restores the request text.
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
        // Stops pending ticks from updating codeBtn after the fragment is destroyed.
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
    }


    private void hide() {
        hideSoftInput(nameET);
        hideSoftInput(codeET);
    }

    private void login(final View v) {
        // The keyboard is hidden before the in-flight check, so even an ignored tap closes it.
        hide();
        if (v.isSelected())
            return;
        if (TextUtils.isEmpty(nameET.getText().toString().trim())) {
            Utils.showToast(getContext(), "请输入您的手机号");
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("phone", nameET.getText().toString().trim());
        String url;
        // The chosen state of codeTab decides both the endpoint and the map key ("code" or
        // "password") under which the same trimmed codeET text is sent.
        if (codeTab.isChoose()) {
            if (TextUtils.isEmpty(codeET.getText().toString().trim())) {
                Utils.showToast(getContext(), "请输入验证码");
                return;
            }
            map.put("code", codeET.getText().toString().trim());
            url = Constant.siginInByCode;
        } else {
            if (TextUtils.isEmpty(codeET.getText().toString().trim())) {
                Utils.showToast(getContext(), "请输入您的密码");
                return;
            }
            map.put("password", codeET.getText().toString().trim());
            url = Constant.siginInByPwd;
        }
        showLoadImg();
        // v is the submit button; while selected, further login taps are dropped until one of the
        // callbacks clears it.
        v.setSelected(true);
        postRequest(url, map, new HttpCallBack<RespObj<PersonModel>>() {
            @Override
            public void onfail() {
                dismissLoadImg();
                v.setSelected(false);
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onfail(Context context, String msg) {
                dismissLoadImg();
                v.setSelected(false);
                try {
                    JSONObject object = new JSONObject(msg);
                    Utils.showToast(getContext(), object.getString("msg"));
                } catch (Exception e) {
                    Utils.showToast(getContext(), R.string.server_err);
                }
            }

            @Override
            public void onSuccess(RespObj<PersonModel> obj) {
                dismissLoadImg();
                v.setSelected(false);
                if (obj.code == 100) {
                    // Navigation is skipped when the fragment is detached, but setAccount below
                    // still stores obj.data.
                    if (getActivity() != null) {
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                    MyApp.getInstance().setAccount(obj.data);
                } else {
                    // Non-100 replies show the server's own message.
                    Utils.showToast(getContext(), obj.msg);
                }
            }
        });
    }


    @Override
    public int layoutId() {
        return R.layout.login;
    }

}
