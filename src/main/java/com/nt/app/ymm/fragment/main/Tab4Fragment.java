/*
 * Builds the account tab: a list whose header shows the stored account's name, phone, avatar and
 * verification badge plus a tip line, above four fixed menu entries. initView must run first,
 * because it assigns the header view fields that setUserInfo writes to. It draws the header from
 * the cached account in MyApp and then asks the server for fresh data. A successful reply updates
 * that shared account object and redraws the header. The same refresh runs when EventBus delivers
 * an event from AuthGoodsFragment or AuthCarFragment, so registration in onCreate and removal in
 * onDestroy bracket the fragment's life.
 */
package com.nt.app.ymm.fragment.main;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.LauncherActivity;
import com.nt.app.ymm.adapter.EnhancedAdapter;
import com.nt.app.ymm.fragment.SettingFragment;
import com.nt.app.ymm.fragment.auth.AuthCarFragment;
import com.nt.app.ymm.fragment.auth.AuthDriverFragment;
import com.nt.app.ymm.fragment.auth.AuthGoodsFragment;
import com.nt.app.ymm.fragment.detail.HadPublicFragment;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.models.PersonModel;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.AppFileUtil;
import com.nt.app.ymm.tools.Constant;
import com.nt.app.ymm.tools.ImageTool;
import com.nt.app.ymm.widgets.AppDialogBuilder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

public class Tab4Fragment extends BaseFragment {

    /**
     * Header views assigned in initView and rewritten by setUserInfo; they stay null until
     * initView has run.
     */
    TextView nameView;
    TextView phoneView;
    ImageView imgView;
    ImageView authView;

    @Override
    public int layoutId() {
        return R.layout.list_layout;
    }

    /**
     * Caches the row's child lookups; newView stores it as the view tag and bindView reads it
     * back, so rows recycled by the ListView skip findViewById.
     */
    private class ViewHolder {
        public TextView titleView;
        public TextView textView;
    }

    private class ItemAdapter extends EnhancedAdapter<ChooseItem> {

        public ItemAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View view, Context context, int posion) {
            ViewHolder holders = (ViewHolder) view.getTag();
            ChooseItem item = getItem(posion);
            holders.titleView.setText(item.getTitle());
            // Shows the item's icon to the left of the title; the zeros leave the other three
            // sides without a drawable.
            holders.titleView.setCompoundDrawablesWithIntrinsicBounds(item.getDrawable(), 0, 0, 0);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.left_right, parent, false);
            ViewHolder holders = new ViewHolder();
            holders.titleView = (TextView) view.findViewById(R.id.title);
            holders.textView = (TextView) view.findViewById(R.id.text);
            view.setTag(holders);
            return view;
        }
    }

    /**
     * EventBus订阅
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUserEvent(EventModel event) {
        // Compares Class objects by identity, so events sent from any other fragment leave the
        // header untouched.
        if (event.fromClass == AuthGoodsFragment.class || event.fromClass == AuthCarFragment.class) {
            requestUserInfo();
        }
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {

        // list_layout is shared, so this screen hides its button and turns off pull-to-refresh and
        // load-more, because the menu list is static.
        view.findViewById(R.id.button1).setVisibility(View.GONE);
        CanRefreshLayout mRefresh = (CanRefreshLayout) view.findViewById(R.id.refresh);
        mRefresh.setRefreshEnabled(false);
        mRefresh.setLoadMoreEnabled(false);

        ListView mContent = (ListView) view.findViewById(R.id.can_content_view);
        ItemAdapter adapter = new ItemAdapter(getContext());

        View header = inflater.inflate(R.layout.tab4_header, null);
        authView = (ImageView) header.findViewById(R.id.button1);
        // The click listener is attached only when auth is "0" at the moment initView runs; later
        // refreshes change the badge image but never add or remove this listener.
        if ("0".equals(MyApp.getInstance().getAccount().getAuth())) {
            authView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Account type "3" opens driver verification; every other type opens goods
                    // verification.
                    if ("3".equals(MyApp.getInstance().getAccount().getType())) {
                        FragmentUtil.navigateToInNewActivity(getActivity(), AuthDriverFragment.class, null);
                    } else {
                        FragmentUtil.navigateToInNewActivity(getActivity(), AuthGoodsFragment.class, null);
                    }
                }
            });
            authView.setImageResource(R.mipmap.bg_no_auth);
        } else {
            authView.setImageResource(R.mipmap.bg_had_auth);
        }

        nameView = (TextView) header.findViewById(R.id.title);
        phoneView = (TextView) header.findViewById(R.id.text);
        imgView = (ImageView) header.findViewById(R.id.img);
        TextView tipView = (TextView) header.findViewById(R.id.tip);

        SpannableString sstr = new SpannableString(" 欢迎平台内各用户添加本平台客服微信：13000000000，欢迎各用户提出意见或建议，欢迎反馈信息到微信号以便我们及时作出改进，谢谢！");

        // Replaces the string's leading space (characters 0 to 1) with the tip icon, which is why
        // the text starts with a blank.
        sstr.setSpan(new ImageSpan(getContext(), R.mipmap.icon_tip), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipView.setText(sstr);


        // Fills the header from the cached account right away, so it shows data before the network
        // reply at the end of initView arrives.
        setUserInfo();

        mContent.addHeaderView(header);

        String[] titles = new String[]{"客户服务", "账号与安全", "我已发布的信息", "清除缓存"};
        int[] images = new int[]{R.mipmap.tab4_1, R.mipmap.tab4_2, R.mipmap.tab4_3, R.mipmap.tab4_4};
        // titles and images are parallel arrays paired by index. A new entry needs a value in
        // both, and its drawable id must stay unique because clicks are dispatched by drawable.
        for (int i = 0; i < titles.length; i++) {
            ChooseItem item = new ChooseItem();
            item.setTitle(titles[i]);
            item.setDrawable(images[i]);
            adapter.addItem(item);
        }

        mContent.setAdapter(adapter);
        mContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the header as row 0. The header was added without data, so
                // tapping it yields null here and the null check ignores it.
                ChooseItem item = (ChooseItem) parent.getItemAtPosition(position);
                if (item != null) {
                    // Branches on the item's drawable id rather than its position, so reordering
                    // the arrays does not change which action runs.
                    if (item.getDrawable() == R.mipmap.tab4_1) {
                        makeCall(MyApp.getInstance().getAccount().getServicePhone());
                    } else if (item.getDrawable() == R.mipmap.tab4_2) {
                        FragmentUtil.navigateToInNewActivity(getActivity(), SettingFragment.class, null);
                    } else if (item.getDrawable() == R.mipmap.tab4_4) {
                        //清除缓存
                        Glide.get(getContext()).clearMemory();
                        Utils.showToast(getContext(), "已清除");
                        AppFileUtil.deleteFile(AppFileUtil.getBasePath());

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Glide.get(getContext()).clearDiskCache();
                            }
                        }).start();
                    } else if (item.getDrawable() == R.mipmap.tab4_3) {
                        FragmentUtil.navigateToInNewActivity(getActivity(), HadPublicFragment.class, null);
                    }
                }
            }
        });
        requestUserInfo();
    }


    private void requestUserInfo() {
        // onfail is empty, so a network failure leaves the header showing the cached account.
        postRequest(Constant.userinfo, Constant.makeParam(), new HttpCallBack<RespObj<PersonModel>>() {

            @Override
            public void onSuccess(RespObj<PersonModel> obj) {
                // On code 100 only these fields are copied onto the existing account object, so
                // values such as name and type keep their stored values. The object is then saved
                // back through setAccount and the header is redrawn.
                if (obj.code == 100) {
                    PersonModel person = MyApp.getInstance().getAccount();
                    person.setCellPhone(obj.data.getCellPhone());
                    person.setDeposit(obj.data.getDeposit());
                    person.setHeadImgPath(obj.data.getHeadImgPath());
                    person.setCarLoad(obj.data.getCarLoad());
                    person.setAuth(obj.data.getAuth());
                    person.setCarLen(obj.data.getCarLen());
                    person.setServicePhone(obj.data.getServicePhone());
                    MyApp.getInstance().setAccount(person);
                    setUserInfo();
                } else if (obj.code == 101 || obj.code == 200) {
                    // Codes 101 and 200 show a dialog that cannot be cancelled. Other codes are
                    // ignored.
                    new AppDialogBuilder(getContext()).setCancelable(false).setTitle(R.string.tip).setMessage("用户信息不存在，请重新注册后登录").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Clears the stored account, broadcasts the package name plus
                            // ".finish", then starts LauncherActivity and closes this activity.
                            MyApp.getInstance().setAccount(new PersonModel());
                            getActivity().sendBroadcast(new Intent(getActivity().getPackageName() + ".finish"));

                            Intent intent = new Intent(getContext(), LauncherActivity.class);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                        }
                    }).create().show();
                }
            }

            @Override
            public void onfail() {
            }
        });
    }

    /**
     * Reads everything from MyApp's account each time, so it reflects whatever requestUserInfo
     * last saved. The badge follows the same "0" rule as initView.
     */
    private void setUserInfo() {
        nameView.setText(MyApp.getInstance().getAccount().getName());
        phoneView.setText("电话 " + MyApp.getInstance().getAccount().getCellPhone());
        ImageTool.loadUser(getContext(), MyApp.getInstance().getAccount().getHeadImgPath(), imgView);

        if ("0".equals(MyApp.getInstance().getAccount().getAuth())) {
            authView.setImageResource(R.mipmap.bg_no_auth);
        } else {
            authView.setImageResource(R.mipmap.bg_had_auth);
        }
    }

    /**
     * Holds the number between makeCall and tocall, because when permission must be requested the
     * call happens later in onRequestPermissionsResult.
     */
    private String cellPhone;

    private void makeCall(String phone) {
        // An empty or null number shows a toast and stops, so cellPhone keeps its previous value.
        if (TextUtils.isEmpty(phone)) {
            Utils.showToast(getContext(), "号码为空!");
            return;
        }
        cellPhone = phone == null ? "" : phone;
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Uses the fragment's requestPermissions so the result comes back to this fragment's
            // onRequestPermissionsResult, which matches the same request code 100.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
        } else {
            tocall();
        }
    }

    private void tocall() {
        // ACTION_CALL dials immediately rather than opening the dialer, which is why the
        // CALL_PHONE permission check precedes it.
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri date = Uri.parse("tel:" + cellPhone);
        intent.setData(date);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // grantResults can be empty when the permission request is interrupted, so the length
            // check comes before reading index 0. Both the empty case and a denial show the
            // settings toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                tocall();
            } else {
                Utils.showToast(getContext(), "请先设置权限");
            }
        }
    }
}
