/*
 * Shows a paged list of vehicle listings that can be filtered by start area, end area and vehicle
 * type, and lets the user call, share or open each listing. initView builds three filter tabs and
 * the list, then requesst posts the filters and page number and fills the adapter. The area and
 * vehicle-type windows send their choices back through EventBus to onUserEvent, which updates the
 * tab labels and filter state and reloads from page 1. Calling a driver first checks that the
 * account is authenticated, then asks for the call permission, and dials from tocall once it is
 * granted.
 */
package com.nt.app.ymm.fragment.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.adapter.CarItemAdapter;
import com.nt.app.ymm.fragment.auth.AuthDriverFragment;
import com.nt.app.ymm.fragment.auth.AuthGoodsFragment;
import com.nt.app.ymm.fragment.detail.DriverFragment;
import com.nt.app.ymm.fragment.detail.HadPublicFragment;
import com.nt.app.ymm.fragment.detail.PublicCarFragment;
import com.nt.app.ymm.fragment.detail.PublicGoodsFragment;
import com.nt.app.ymm.fragment.window.AreaRelationWindow;
import com.nt.app.ymm.fragment.window.VehicleTypeWindow;
import com.nt.app.ymm.models.AreaModel;
import com.nt.app.ymm.models.CarRes;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.Constant;
import com.nt.app.ymm.tools.ViewTool;
import com.nt.app.ymm.tools.WXTool;
import com.nt.app.ymm.widgets.AppDialogBuilder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.Map;

public class Tab2Fragment extends BaseFragment {


    /**
     * Start and end filters picked in the area window; while null, requesst sends no area
     * parameter for that side.
     */
    private AreaModel startModel;
    private AreaModel endModel;
    private CanRefreshLayout canRefreshLayout;
    CarItemAdapter itemAdapter;
    /**
     * One-based number of the next page to fetch; it goes back to 1 on every reload and rises only
     * after a full page comes back.
     */
    private int page=1;
    private String areaBSelect;
    private String areaCSelect;
    private String endSelect;
    private String vehicleSelect;
    /**
     * Filter tabs in order start area, end area, vehicle type; index 2 also carries the chosen
     * ChooseItem as a keyed tag.
     */
    private TextView segs[];



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps onUserEvent receiving events for
        // the whole fragment lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread because it touches views. Area and vehicle-type events update
     * filters; a HadPublicFragment event reloads only if its id is in the list; events from
     * PublicCarFragment reload; events addressed to PublicCarFragment or PublicGoodsFragment are
     * ignored; any other event falls through to a page-1 reload.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUserEvent(EventModel model){
        if(model.fromClass== AreaRelationWindow.class && model.toClass== Tab2Fragment.class){
            Bundle bundle=model.bundle;
            AreaModel areaModel= (AreaModel) bundle.getSerializable("model");
            if(model.type==0){
                segs[0].setText(String.format("%s",areaModel.areaCName()));
                startModel=areaModel;
                bundle.putInt("model",1);
            }else {
                bundle.putInt("model",2);
                segs[1].setText(String.format("%s",areaModel.areaCName()));
                endModel=areaModel;
            }
        }else if(model.fromClass== VehicleTypeWindow.class && model.toClass== Tab2Fragment.class){
            Bundle bundle=model.bundle;
            ChooseItem chooseItem= (ChooseItem) bundle.getSerializable("model");
            segs[2].setText(String.format("%s",chooseItem.getTitle()));
            // requesst reads this tag to send vehicleSelect, so the tag is the vehicle filter's
            // only storage.
            segs[2].setTag(R.mipmap.ic_launcher,chooseItem);
        }
        else if(model.fromClass== HadPublicFragment.class){
            Bundle bundle=model.bundle;
            String id=bundle.getString("id");
            // Linear scan of the loaded rows; an id not in the list means nothing shown changed,
            // so the reload is skipped.
            boolean containFlag=false;
            for(int i=0;i<itemAdapter.getCount();i++){
                if(itemAdapter.getItem(i).getRecordId().equals(id)){
                    containFlag=true;
                    break;
                }
            }
            if(!containFlag){
                return;
            }
        }else if(model.fromClass==PublicCarFragment.class){
            page=1;
            requesst(true);
            return;
        }else if(model.toClass==PublicCarFragment.class){
            return;
        }else if(model.toClass==PublicGoodsFragment.class){
            return;
        }
        page=1;
        requesst(true);
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {
        initSelfLoadImg(view.findViewById(R.id.load));

        ListView listView= (ListView) view.findViewById(R.id.can_content_view);
        View v=inflater.inflate(R.layout.tab1_header,null);
        canRefreshLayout=(CanRefreshLayout)view.findViewById(R.id.refresh);
        addEmpty(inflater,canRefreshLayout);
        // Load more stays off until onSuccess sees a full page.
        canRefreshLayout.setLoadMoreEnabled(false);
        canRefreshLayout.setOnRefreshListener(new CanRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh restarts at page 1 without the full-screen loading image, since
                // the refresh header already shows progress.
                page=1;
                requesst(false);
            }
        });
        canRefreshLayout.setOnLoadMoreListener(new CanRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // page was already advanced by the last full page, so this fetches the next one
                // and appends it.
                requesst(false);
            }
        });
        v.findViewById(R.id.header).setVisibility(View.GONE);
        LinearLayout root= (LinearLayout) v.findViewById(R.id.root);
        // segListener casts each tab's plain tag to an int index, so the tabs must come back
        // tagged 0, 1 and 2 in this order.
        segs=ViewTool.segItems(root,inflater,new String[]{"全国","全国","车长型号"});
        for(TextView tv:segs){
            tv.setOnClickListener(segListener);
        }
        listView.addHeaderView(v);
        itemAdapter=new CarItemAdapter(getContext());

        listView.setAdapter(itemAdapter);
        itemAdapter.setUserListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter tags each clicked view with its CarRes under this key. button1
                // dials, button2 shares to WeChat, and any other view opens the detail page.
                CarRes carRes= (CarRes) v.getTag(R.mipmap.ic_launcher);
                if(v.getId()==R.id.button1){

                    makeCall(carRes.getCellPhone());
                }else if(v.getId()==R.id.button2){
                    String title=String.format("【%s-%s】车源求货",carRes.getStartName(),carRes.getEndName());
                    String desc=String.format("%s / %s米",carRes.getTypeName(),carRes.getCarLen());
                    WXTool.shareUrl(getContext(),carRes.getShareUrl(),title,desc);
                }else{

                    Bundle bundle=new Bundle();
                    bundle.putSerializable("model",carRes);
                    FragmentUtil.navigateToInNewActivity(getActivity(), DriverFragment.class, bundle);
                }
            }
        });
        requesst(true);
    }
    /**
     * show controls only the full-screen loading image. Page 1 clears the adapter at once, so the
     * list empties before the reply arrives.
     */
    private void requesst(boolean show){
        if(show){
            showSelfLoadImg();
        }
        if(page==1) {
            itemAdapter.clear();
            itemAdapter.notifyDataSetChanged();
        }
        Map<String,String> map=Constant.makeParam();
        map.put("pn",String.valueOf(page));
        // A start area sends three ids, but an end area sends only its own id.
        if(startModel!=null) {
            map.put("areaASelect",startModel.id());
            map.put("areaBSelect",startModel.areaBId());
            map.put("areaCSelect",startModel.areaCId());

        }
        if(endModel!=null)
            map.put("endSelect",endModel.id());

        if(segs[2].getTag(R.mipmap.ic_launcher)!=null)
            map.put("vehicleSelect",((ChooseItem)segs[2].getTag(R.mipmap.ic_launcher)).getId());
        // The uid added by makeParam is dropped, so this request is sent without it.
        map.remove("uid");
        postRequest(Constant.CAR_RESOURCE, map, new HttpCallBack<RespObj<ArrayList<CarRes>>>() {
            @Override
            public void onfail() {
                dismissSelfLoadImg();
                canRefreshLayout.refreshComplete();
                 canRefreshLayout.loadMoreComplete();
                Utils.showToast(getContext(),R.string.server_err);
                // On failure the rows already loaded stay, and the empty view appears only if
                // nothing is loaded.
                if(itemAdapter.getCount()==0){
                    emptyView.setVisibility(View.VISIBLE);
                }else {
                    emptyView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onSuccess(RespObj<ArrayList<CarRes>> obj) {
                dismissSelfLoadImg();
                canRefreshLayout.refreshComplete();
                canRefreshLayout.loadMoreComplete();

                // Rows are added only when the code is 100; otherwise the server message is shown
                // and the list stays as it was.
                if(obj.code==100){

                    itemAdapter.addAll(obj.data);
                    itemAdapter.notifyDataSetChanged();

                    // A reply of exactly Constant.PAGE items is taken to mean more may follow.
                    // With a page size of 20, a reply of 20 moves page from 1 to 2 and turns on
                    // load more, while a reply of 7 leaves page unchanged and turns it off.
                    if(obj.data.size()==Constant.PAGE){
                        page++;
                        canRefreshLayout.setLoadMoreEnabled(true);
                    }else {
                        canRefreshLayout.setLoadMoreEnabled(false);
                    }

                }else {
                    Utils.showToast(getContext(),obj.msg);
                }
                if(itemAdapter.getCount()==0){
                    emptyView.setVisibility(View.VISIBLE);
                }else {
                    emptyView.setVisibility(View.GONE);
                }

            }
        });



    }
    /**
     * Opens the area window for tabs 0 and 1 and the vehicle-type window for tab 2. The type sent
     * is the tab index, which onUserEvent reads back to choose the start or end slot; only the end
     * picker gets firstAll.
     */
    private View.OnClickListener segListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle=new Bundle();
            bundle.putString("toclass",Tab2Fragment.class.getName());
            int index=(int)v.getTag();
            if(index==0||index==1) {
                bundle.putInt("type",index);
                if(index==0){
                    bundle.putInt("model",1);
                }else {
                    bundle.putInt("model",2);
                    bundle.putBoolean("firstAll",true);
                }
                FragmentUtil.popUpWindow(getActivity(),AreaRelationWindow.class,bundle);
            }
            else{
                FragmentUtil.popUpWindow(getActivity(),VehicleTypeWindow.class,bundle);
            }
        }
    };

    @Override
    public int layoutId() {
        return R.layout.tab1;
    }


    /**
     * Shown instead of dialing when the account is not yet authenticated; the confirm button opens
     * the verification page for this account type.
     */
    private void showTip() {
        new AppDialogBuilder(getContext())
                .setTitle(R.string.tip)
                .setMessage("通过认证，即可联系货主")
                .setPositiveButton(R.string.verfy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Account type "3" goes to driver verification, and every other type goes
                        // to goods-owner verification.
                        if("3".equals(MyApp.getInstance().getAccount().getType())){
                            FragmentUtil.navigateToInNewActivity(getActivity(), AuthDriverFragment.class, null);
                        }else {
                            FragmentUtil.navigateToInNewActivity(getActivity(), AuthGoodsFragment.class, null);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel,null)
                .create().show();
    }

    /**
     * Holds the number between asking for CALL_PHONE and the permission result, so tocall can dial
     * it from either path.
     */
    private String cellPhone;

    /**
     * Auth "0" stops the call and shows the verification tip; an empty number shows a toast and
     * does not dial.
     */
    private void makeCall(String phtone) {
        if("0".equals(MyApp.getInstance().getAccount().getAuth())){
            showTip();
            return;
        }
        if (TextUtils.isEmpty(phtone)) {
            Utils.showToast(getContext(),"号码为空!");
            return;
        } else {
            cellPhone = phtone == null ? "" : phtone;
            // Unless already granted, CALL_PHONE is asked for with request code 100.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                //请求权限
                requestPermissions(
                        new String[]{Manifest.permission.CALL_PHONE},
                        100);//自定义的code
            } else {
                tocall();
            }
        }
    }

    /**
     * ACTION_CALL places the call directly instead of opening the dialer, which is why CALL_PHONE
     * must already be granted here.
     */
    private void tocall() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + cellPhone);
        intent.setData(data);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since makeCall asks for a single permission; any
        // refusal shows a toast and no call is made.
        if (requestCode == 100) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                tocall();
            } else {
                Utils.showToast(getContext(),"请先设置权限");
            }
        }
    }
}
