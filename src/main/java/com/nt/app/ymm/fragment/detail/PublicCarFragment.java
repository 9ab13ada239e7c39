/*
 * Lets a driver publish an empty-truck listing (start, destination, up to two extra destinations,
 * free date, vehicle type and length) to Constant.public_car. The area and vehicle pickers open as
 * pop-up windows and return their choice over EventBus. The field that opened the area picker is
 * kept in currentView, so onUserEvent knows where to write the result. Each chosen value lives in
 * its view's tag, which post validates and reads. Ticking the local option runs a permission
 * check, then an AMap location fix, then a server lookup (getAdd) that fills start and
 * destination.
 */
package com.nt.app.ymm.fragment.detail;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.adapter.PagerIndicator;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.uilib.widget.AutoLoopViewPager;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.adapter.BannerAdapter;
import com.nt.app.ymm.fragment.window.AreaRelationWindow;
import com.nt.app.ymm.fragment.window.VehicleTypeWindow;
import com.nt.app.ymm.models.AreaModel;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.models.Images;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.Constant;
import com.nt.app.ymm.widgets.DateDialogBuilder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements AMapLocationListener so that requestLocation can register the fragment itself and
 * receive fixes in onLocationChanged.
 */
public class PublicCarFragment extends BaseFragment implements AMapLocationListener {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Holds the ids of the areas shown in the two extra-destination fields, so the same area
        // cannot fill both.
        areaID = new ArrayList<>();
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so picker results reach onUserEvent for
        // the whole lifetime of the fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The client exists only after requestLocation has run; stopping and destroying it
        // releases the location service.
        if (null != mlocationClient) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUserEvent(EventModel event) {
        // Both classes must match, so the plain EventModel this fragment posts after publishing
        // (fromClass only) is ignored here.
        if (event.fromClass == AreaRelationWindow.class && event.toClass == PublicCarFragment.class) {
            AreaModel areaModel = (AreaModel) event.bundle.getSerializable("model");
            // currentView was set by area(). Start (title) and destination (title1) show the
            // two-level name, while the two extra destinations show only areaName and take part in
            // the duplicate check.
            if (currentView.getId() != R.id.title) {
                if (currentView.getId() == R.id.title1) {
                    currentView.setTag(areaModel);
                    currentView.setText(areaModel.twoName());
                } else {
                    // Example: if text1 holds area "5", areaID is ["5"]. Picking "5" for text2
                    // ends here with a toast. Picking "7" for text1 first removes "5", then adds
                    // "7".
                    if (areaID.contains(areaModel.id())) {
                        Utils.showToast(getContext(), "已选择");
                        return;
                    }
                    // The area this field showed before may be picked again.
                    if (currentView.getTag() != null)
                        areaID.remove(((AreaModel) currentView.getTag()).id());
                    areaID.add(areaModel.id());
                    currentView.setTag(areaModel);
                    currentView.setText(areaModel.areaName);
                }
            } else {
                currentView.setTag(areaModel);
                currentView.setText(areaModel.twoName());
            }
        } else if (event.fromClass == VehicleTypeWindow.class && event.toClass == PublicCarFragment.class) {
            ChooseItem carType = (ChooseItem) event.bundle.getSerializable("model");
            carTypeTV.setText(String.format("%s", carType.getTitle()));
            // The id is stored under the key R.mipmap.ic_launcher; post checks and sends the value
            // stored under that same key.
            carTypeTV.setTag(R.mipmap.ic_launcher, carType.getId());
        }
    }

    @Override
    public int layoutId() {
        return R.layout.public_car;
    }

    @Override
    public void initView(final View view, LayoutInflater inflater) {
        initSelfLoadImg(view.findViewById(R.id.load));
        TextView tip = (TextView) view.findViewById(R.id.tip);
        // The leading space is a slot that the ImageSpan below replaces with the tip icon,
        // covering range 0 to 1.
        SpannableString span = new SpannableString(" 欢迎平台内各用户添加本平台客服微信：13800000000，欢迎各用户提出意见或建议，欢迎反馈信息到微信号以便我们及时作出改进，谢谢！点开屏幕下部的\"带路\"，有验证核实司机身份的功能。");

        span.setSpan(new ImageSpan(getContext(), R.mipmap.icon_tip), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tip.setText(span);
        startTV = (TextView) view.findViewById(R.id.title);
        endTV = (TextView) view.findViewById(R.id.title1);
        end1View = (TextView) view.findViewById(R.id.text1);
        end2View = (TextView) view.findViewById(R.id.text2);
        localView = (TextView) view.findViewById(R.id.button3);
        view.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state doubles as the isLocal flag that post sends. Unticking only
                // resets the icon and the flag; any areas already located stay in place.
                if (localView.isSelected()) {
                    localView.setSelected(false);
                    localView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_uncheck, 0, 0, 0);
                } else {
                    localView.setSelected(true);
                    localView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_checked, 0, 0, 0);
                    requestLocal();
                }
            }
        });
        startTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start and destination open the picker in mode 3 with location enabled; the two
                // extra destinations use mode 2 without it.
                area(v, 3);
            }
        });
        endTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                area(v, 3);
            }
        });
        end1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                area(v, 2);
            }
        });
        end2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                area(v, 2);
            }
        });
        timeTV = (TextView) view.findViewById(R.id.text3);
        timeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the current text. On confirm, it writes the date formatted with
                // Utils.dateFormat, which post sends unchanged as freeDateStr.
                new DateDialogBuilder(getContext(), timeTV.getText().toString(), DateType.TYPE_YMD, new OnSureLisener() {
                    @Override
                    public void onSure(Date date) {
                        timeTV.setText(Utils.dateFormat.format(date));
                    }
                });
            }
        });
        carLenTV = (EditText) view.findViewById(R.id.input);
        // Prefilled from the account's stored car length, with the cursor moved to the end of the
        // text.
        carLenTV.setText(MyApp.getInstance().getAccount().getCarLen());
        carLenTV.setSelection(carLenTV.getText().length());
        carTypeTV = (TextView) view.findViewById(R.id.text5);
        carTypeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("search", false);
                // toclass names this fragment as the receiver; onUserEvent accepts only events
                // whose toClass is PublicCarFragment.
                bundle.putString("toclass", PublicCarFragment.class.getName());
                FragmentUtil.popUpWindow(getActivity(), VehicleTypeWindow.class, bundle);
            }
        });
//发布
        view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post(v);
            }
        });

        mCircleViewPager = (AutoLoopViewPager) view.findViewById(R.id.circle_page);
        indicator = (PagerIndicator) view.findViewById(R.id.pagerIndicator);
// 设置轮播图
        int width = Utils.getScreenWidth(getContext());
        // Keeps a 2:1 aspect with integer division. For example, width 1080 gives 540, and width
        // 1081 gives 432400/800 = 540 after truncation.
        int height = width * 400 / 800;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        view.findViewById(R.id.root).setLayoutParams(layoutParams);
        indicator.setViewPager(mCircleViewPager);
// 设置适配器
        ArrayList<Images> imageUrls = new ArrayList<>();
        // A single local banner image is shown until requestAD replaces the adapter with the
        // server's list.
        imageUrls.add(new Images(R.mipmap.banner));
        BannerAdapter adapter = new BannerAdapter(view.getContext(), imageUrls);
        mCircleViewPager.setAdapter(adapter);
        requestAD();

        SpannableString spann = new SpannableString("该用户已交押金：¥" + MyApp.getInstance().getAccount().getDeposit());
        // The nine-character prefix puts the ¥ sign at index 8, so the sign and the deposit amount
        // are coloured red.
        spann.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.google_red)), 8, spann.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) view.findViewById(R.id.text4)).setText(spann);
    }

    /**
     * Holds id strings rather than AreaModels, so contains and remove compare areas by id.
     */
    private List<String> areaID;

    private void requestAD() {
        getRequest(Constant.AD_LIST, Constant.makeParam(), new HttpCallBack<RespObj<ArrayList<Images>>>() {
            @Override
            public void onSuccess(RespObj<ArrayList<Images>> response) {
                // The reply can arrive after the fragment has left its activity; without a
                // context, no adapter can be built.
                if (getContext() == null)
                    return;
                // Code 100 marks success. On any other code or on failure, the local banner stays
                // and this callback does not start auto-scroll.
                if (response.code == 100) {
                    BannerAdapter adapter = new BannerAdapter(getContext(), response.data);
                    mCircleViewPager.setAdapter(adapter);
                    indicator.redraw();
                    mCircleViewPager.setStopScrollWhenTouch(true); // 当滑动轮播图时，停止自动滚动
                    mCircleViewPager.startAutoScroll();
                }
            }

            @Override
            public void onfail() {

            }
        });
    }

    private AutoLoopViewPager mCircleViewPager;

    private PagerIndicator indicator;

    /**
     * Records which field is being edited before opening AreaRelationWindow; onUserEvent writes
     * the returned area into that field. Mode and location flag go to the window through the
     * bundle.
     */
    private void area(View view, int model) {
        currentView = (TextView) view;
        Bundle bundle = new Bundle();
        if (model == 3) {
            bundle.putBoolean("location", true);
        }
        bundle.putInt("model", model);
        bundle.putString("toclass", PublicCarFragment.class.getName());
        FragmentUtil.popUpWindow(getActivity(), AreaRelationWindow.class, bundle);
    }

    /**
     * Every selection field keeps its chosen model in its tag, and currentView points at whichever
     * area field last opened the picker.
     */
    TextView currentView, startTV, endTV, end1View, end2View, timeTV, carTypeTV;
    TextView localView;
    private EditText carLenTV;

    /**
     * Validates start, destination, date and vehicle type in that order, showing a toast and
     * stopping at the first one that is missing. The two extra destinations are optional.
     */
    private void post(final View view) {
        if (startTV.getTag() == null) {
            Utils.showToast(getContext(), "出发地不能为空");
            return;
        }
        if (endTV.getTag() == null) {
            Utils.showToast(getContext(), "目的地不能为空");
            return;
        }
        if (TextUtils.isEmpty(timeTV.getText().toString().trim())) {
            Utils.showToast(getContext(), "空车时间不能为空");
            return;
        }
        if (carTypeTV.getTag(R.mipmap.ic_launcher) == null) {
            Utils.showToast(getContext(), "车型不能为空");
            return;
        }
        // The button's selected state marks a request in flight, so repeated taps send only one
        // post. Both callbacks clear it again.
        if (view.isSelected())
            return;
        showSelfLoadImg();
        view.setSelected(true);
        Map<String, String> param = Constant.makeParam();
        AreaModel start = (AreaModel) startTV.getTag();
        AreaModel end = (AreaModel) endTV.getTag();
        AreaModel end1 = (AreaModel) end1View.getTag();
        AreaModel end2 = (AreaModel) end2View.getTag();
        param.put("isLocal", localView.isSelected() ? "1" : "0");
        // Start and destination send the second-level id (areaBId), while the extra destinations
        // send their own id.
        param.put("startId", start.areaBId());
        param.put("end1", end.areaBId());
        // An unset extra destination is still sent, as an empty string, so the server always
        // receives end2 and end3.
        if (end1 != null)
            param.put("end2", end1.id());
        else
            param.put("end2", "");
        if (end2 != null)
            param.put("end3", end2.id());
        else
            param.put("end3", "");
        param.put("freeDateStr", timeTV.getText().toString());
        param.put("carType", carTypeTV.getTag(R.mipmap.ic_launcher).toString());
        param.put("carLen", carLenTV.getText().toString().trim());
        // Each outcome clears the in-flight flag and hides the loading image before anything else
        // runs.
        postRequest(Constant.public_car, param, new HttpCallBack<RespObj>() {
            @Override
            public void onSuccess(RespObj response) {
                view.setSelected(false);
                dismissSelfLoadImg();
                if (response.code == 100) {
                    Utils.showToast(getContext(), "发布成功");
                    if (getActivity() != null)
                        getActivity().finish();
                    // Posted with only fromClass set, so other subscribers can react to a
                    // completed publish.
                    EventModel eventModel = new EventModel();
                    eventModel.fromClass = PublicCarFragment.class;
                    EventBus.getDefault().post(eventModel);
                } else {
                    Utils.showToast(getContext(), response.msg);
                }
            }

            @Override
            public void onfail() {
                view.setSelected(false);
                dismissSelfLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }
        });

    }

    /**
     * If any of the three permissions is missing, all three are requested together; only with all
     * granted does locating start at once.
     */
    public void requestLocal() {
//使用高精度的话，需要定位权限
        if (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is matched in onRequestPermissionsResult. It is unrelated to the
            // server's success code 100.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
        } else {
            requestLocation();
        }
    }

    public AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;

    /**
     * Any earlier client is stopped and destroyed before a new one is built, so ticking the option
     * again does not leave two clients running. The loading image shown here is hidden by the
     * error branches or by getAdd's callbacks.
     */
    private void requestLocation() {
        showSelfLoadImg();
        if (null != mlocationClient) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
//初始化定位
        mlocationClient = new AMapLocationClient(getContext());
//初始化定位参数
        mLocationOption = new AMapLocationClientOption();
//设置定位监听
        mlocationClient.setLocationListener(this);
//设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // A 2000 ms interval, but onLocationChanged stops the client after its first callback,
        // whether success or error.
        mLocationOption.setInterval(2000);
//设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
//启动定位
        mlocationClient.startLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100)
            if (grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            } else {
                Utils.showToast(getActivity(), "请先设置权限");
            }
    }

    private boolean location;
    private boolean allcountry;

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            // Error code 0 is a valid fix. Only latitude and longitude are used, and they are
            // passed on to getAdd.
            if (amapLocation.getErrorCode() == 0) {
//可在其中解析amapLocation获取相应内容。
                amapLocation.getLocationType();//获取当前定位结果来源
                double lat = Math.abs(amapLocation.getLatitude());//获取纬度
                double log = Math.abs(amapLocation.getLongitude());//获取经度
                amapLocation.getAccuracy();//获取精度信息
                getAdd(lat, log);
                // Stopped after one fix, so each tick of the local option triggers a single
                // lookup.
                mlocationClient.stopLocation();
            } else {
//显示错误信息ErrCode是错误码，errInfo是错误信息
                dismissSelfLoadImg();
                Utils.showToast(getContext(), "定位失败");
                Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
                mlocationClient.stopLocation();
            }
        } else {
            Utils.showToast(getContext(), "定位失败");
            dismissSelfLoadImg();
            mlocationClient.stopLocation();
        }
    }

    private void getAdd(double lat, double log) {
        Map<String, String> param = Constant.makeParam();
        param.put("lat", String.valueOf(lat));
        param.put("log", String.valueOf(log));
        postRequest(Constant.getAdd, param, new HttpCallBack<RespObj<AreaModel>>() {
            @Override
            public void onSuccess(RespObj<AreaModel> response) {
                dismissSelfLoadImg();
                if (response.code == 100) {
                    AreaModel model = response.data;
                    // Copies the lookup's area1/area2/area3 fields into the fields a picked
                    // AreaModel uses, so twoName and post's areaBId read the located area the same
                    // way.
                    model.id = model.area1Id;
                    model.areaName = model.area1;
                    model.areaBId = model.area2Id;
                    model.areaBName = model.area2;
                    model.areaCName = model.area3;
                    model.areaCId = model.area3Id;
                    // The same located area fills both start and destination; areaID is not
                    // touched, since it tracks only the extra destinations.
                    startTV.setText(model.twoName());
                    startTV.setTag(model);
                    endTV.setText(model.twoName());
                    endTV.setTag(model);
                } else {
                    Utils.showToast(getContext(), response.msg);
                }
            }

            @Override
            public void onfail() {
                dismissSelfLoadImg();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager is assigned in initView; auto-scroll restarts on resume and stops in onPause.
        if (null != mCircleViewPager) {
            mCircleViewPager.startAutoScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != mCircleViewPager) {
            mCircleViewPager.stopAutoScroll();
        }
    }
}
