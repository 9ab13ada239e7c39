/*
 * Shows an account-settings screen with two rows and a logout button. One row opens PhoneFragment
 * with null arguments, so the phone change starts at its first step; the other opens
 * ChangePassFragment. Logout clears the stored account, broadcasts the package's finish action to
 * close other screens, and restarts at LauncherActivity.
 */
package com.nt.app.ymm.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.LauncherActivity;
import com.nt.app.ymm.models.PersonModel;

public class SettingFragment extends BaseFragment {
    @Override
    public int layoutId() {
        return R.layout.account;
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {
        getToolbar().setBackButton(R.mipmap.icon_back);
        getToolbar().setTitle("账号与安全");
        ((View) view.findViewById(R.id.text).getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null arguments make PhoneFragment run its first step (post1) rather than the
                // second.
                FragmentUtil.navigateToInNewActivity(getActivity(), PhoneFragment.class, null);
            }
        });
        ((View) view.findViewById(R.id.text1).getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtil.navigateToInNewActivity(getActivity(), ChangePassFragment.class, null);
            }
        });
        view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same sequence as PhoneFragment's step-two success: clear the account
                // first, then signal other screens, then open the launcher and finish this
                // activity.
                MyApp.getInstance().setAccount(new PersonModel());
                getActivity().sendBroadcast(new Intent(getActivity().getPackageName() + ".finish"));
                Intent intent = new Intent(getContext(), LauncherActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        });
    }
}
