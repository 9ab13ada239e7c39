/*
 * Lets the user pick an area in up to three levels (SHEN, SHI, QU) from one shared list, and posts
 * the choice on the default EventBus before closing the host activity. initView reads the launch
 * arguments and loads the top level. Each tap on the list stores the picked AreaModel as the tag
 * of the title tab that is currently chosen, then either loads the next level through request or
 * submits through okClick. request keeps every loaded level in cacheMap by parent id, so a title
 * tab can go back to a level without a new network call. Optional features include a fuzzy name
 * search, whose results submit through searchClick, and an AMap location fix, which is turned into
 * an area by getAdd and shown as a tappable label.
 */
package com.nt.app.ymm.fragment.window;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.listener.SearchListener;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.uilib.widget.LineView;
import com.nt.app.ymm.R;
import com.nt.app.ymm.adapter.EnhancedAdapter;
import com.nt.app.ymm.models.AreaModel;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.Constant;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment itself is the AMap location listener: requestLocation registers this instance, so
 * fixes arrive in onLocationChanged.
 */
public class AreaRelationWindow extends BaseFragment implements AMapLocationListener{

    /**
     * Read from the "model" argument, and decides how deep a selection goes. With SHI, the first
     * tap submits. With SHEN or QU, a tap at the second level submits. Any other value, including
     * the default 0 and ALL_FIRST, goes on to the third level. It also decides which levels get a
     * leading entry with an empty id.
     */
    private int model = 0;
    /**
     * Level codes. They are passed to request and refershData, and are also turned into the
     * request URL by Constant.AREA_RELATION_URL(level).
     */
    private static final int SHEN = 1;
    private static final int SHI = 2;
    private static final int QU = 3;
    /**
     * Not a level: a model value that adds the empty-id leading entry at all three levels while
     * still going to the third level.
     */
    private static final int ALL_FIRST = 4;
    private boolean allcountry;
    private boolean location;
    private TextView locationView;
    private ItemAdapter adapter;
    /**
     * From the "firstAll" argument. It adds the empty-id leading entry to the top level even when
     * model is neither SHEN nor ALL_FIRST.
     */
    private boolean firstAllFlag;
    /**
     * Maps a parent id to its child list. The top level is stored under "", and cities and
     * districts are stored under the id of their parent. The stored lists already have their
     * leading entries and their normalised id/areaName, so a cache hit can be shown without doing
     * that work again.
     */
    private Map<String,List<AreaModel>> cacheMap;
    private SimpleItemAdapter searchAdapter;
    private ListView searchLV;
    /**
     * Stays null until requestLocation runs, which happens only when the "location" argument is
     * set and permission is held. onDestroy checks for null for that reason.
     */
    public AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * One list view is reused for every level. Its adapter is cleared and refilled each time the
     * level changes.
     */
    ListView lv1;
    /**
     * Each title tab holds the AreaModel picked at its level as its tag. The tab whose choose flag
     * is set decides which level the next list tap fills.
     */
    private LineView textView1;
    private LineView textView2;
    private LineView textView3;

    @Override
    public void initView(View view, LayoutInflater inflater) {
        // getArguments() is dereferenced here without a null check, so the fragment must be
        // created with an arguments bundle.
        model = getArguments().getInt("model",0);
        allcountry = getArguments().getBoolean("allcountry",false);
        location=getArguments().getBoolean("location",false);
        firstAllFlag = getArguments().getBoolean("firstAll",false);
        cacheMap = new HashMap<>();
        initSelfLoadImg(view.findViewById(R.id.load));
        lv1 = (ListView) view.findViewById(R.id.text1);
        adapter = new ItemAdapter(getContext());
        searchLV = (ListView) view.findViewById(R.id.can_content_view);
        searchAdapter = new SimpleItemAdapter(getContext());
        searchLV.setAdapter(searchAdapter);
        // A search hit skips the level-by-level path and submits at once through searchClick.
        searchLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AreaModel area = (AreaModel) adapterView.getItemAtPosition(i);
                searchClick(area);
            }
        });
        textView1  = (LineView)view.findViewById(R.id.title1);
        textView1.setText("请选择");
        textView2 = (LineView)view.findViewById(R.id.title2);
        textView2.setVisibility(View.GONE);
        textView3 = (LineView)view.findViewById(R.id.title3);
        textView3.setVisibility(View.GONE);
        // The first tab starts out chosen, so the first list tap is handled as a top-level pick.
        textView1.setChoose(true);
        // The empty listener still marks the bottom view as clickable, so taps on it are consumed
        // there.
        view.findViewById(R.id.bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Goes back to the top level. It refills the list from the cache under "", which
        // request(SHEN, "") filled on success. The tags on the lower tabs are not cleared here;
        // they are reset when a new top-level item is picked.
        textView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView1.setText("请选择");
                adapter.clear();
                adapter.addAll(cacheMap.get(""));
                adapter.notifyDataSetChanged();
                textView1.setChoose(true);
                textView2.setVisibility(View.GONE);
                textView3.setVisibility(View.GONE);

            }
        });
        // Goes back to the second level. It refills the list from the cache entry keyed by the id
        // of the top-level AreaModel in textView1's tag, so it relies on a top-level pick having
        // been made and loaded.
        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textView2.setText("请选择");
                adapter.clear();
                adapter.addAll(cacheMap.get(((AreaModel)textView1.getTag()).id));
                adapter.notifyDataSetChanged();
                textView2.setChoose(true);
                textView3.setVisibility(View.GONE);

            }
        });
        // Routes a tap by which tab is chosen. textView1 is tested first, so a choose flag left
        // set on a hidden textView2 (after going back to the top) does not capture the tap.
        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AreaModel area = (AreaModel) adapterView.getItemAtPosition(i);
                // In SHI mode only one level is ever picked, so the tapped item is stored as the
                // first-level choice and submitted at once.
                if (model == SHI) {
                    textView1.setTag(area);
                    okClick();
                    return;
                }
                if (textView1.isChoose()) {
                    textView1.setChoose(false);
                    textView1.setTag(area);
                    // An empty id marks the leading entry inserted by request. Picking it submits
                    // the level above it as the final answer instead of loading children.
                    if (TextUtils.isEmpty(area.id)) {
                        okClick();
                        return;
                    }
                    textView1.setText(area.getName());
                    textView2.setChoose(true);
                    textView2.setVisibility(View.VISIBLE);
                    textView2.setText("请选择");
                    textView3.setVisibility(View.GONE);
                    // These are cleared so that a city or district from an earlier top-level pick
                    // is not merged into the result by okClick.
                    textView2.setTag(null);
                    textView3.setTag(null);
                    request(SHI, area.id);
                } else if (textView2.isChoose()) {
                    textView2.setChoose(false);
                    textView2.setTag(area);
                    if (TextUtils.isEmpty(area.id)) {
                        okClick();
                        return;
                    }
                    // In QU and SHEN modes the selection ends at the second level. For example, in
                    // SHEN mode picking a city submits that province and city with no district.
                    if (model == QU || model == SHEN) {
                        okClick();
                        return;
                    }
                    textView2.setText(area.getName());
                    textView3.setChoose(true);
                    textView3.setVisibility(View.VISIBLE);
                    textView3.setText("请选择");
                    textView3.setTag(null);
                    request(QU, area.id);

                } else {
                    // The third level is the last one, so any tap here, including the empty-id
                    // leading entry, submits.
                    textView3.setTag(area);
                    okClick();
                }
            }
        });
        lv1.setAdapter(adapter);
        // Loads the top level. Its parent id is "", which is also the cache key the first tab
        // reads from.
        request(SHEN,"");
        view.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // The "all" option posts an event whose bundle has an empty id and name. No toClass or
        // type is set, and no model is attached.
        if(getArguments()!=null&&getArguments().getBoolean("all")){
            ((View)view.findViewById(R.id.button1).getParent()).setVisibility(View.VISIBLE);
            view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventModel eventModel = new EventModel();
                    eventModel.fromClass = AreaRelationWindow.class;
                    eventModel.bundle = new Bundle();
                    eventModel.bundle.putString("id","");
                    eventModel.bundle.putString("name","");
                    EventBus.getDefault().post(eventModel);
                    getActivity().finish();
                }
            });
        }
        // Three permissions are required together, including storage. If any one is missing, all
        // three are requested with code 100, and the location request is made later in
        // onRequestPermissionsResult.
        if(location){
            locationView = (TextView) view.findViewById(R.id.text);
            locationView.setVisibility(View.VISIBLE);
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            }else{
                requestLocation();
            }
        }

        // Searching runs both from the input listener set by initSearch and from button3, which
        // also hides the keyboard first. Both paths pass text to toSearch.
        if(getArguments().getBoolean("search")) {
            final EditText inputET = (EditText) view.findViewById(R.id.input);
            ImageView clearView = (ImageView) view.findViewById(R.id.cancel);
            initSearch(inputET, "搜索城市名称", new SearchListener() {
                @Override
                public void search(String string) {
                    toSearch(string);
                }
            }, clearView);

            view.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSoftInput(inputET);
                    toSearch(inputET.getText().toString().trim());
                }
            });
        }else {
            view.findViewById(R.id.search_bar).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location starts only if all three results are granted. A shorter result array, for
        // example from a cancelled dialog, shows the toast instead.
        if (requestCode == 100) {
            if (grantResults.length >= 3
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            } else {
                Utils.showToast(getActivity(), "请先设置权限");
            }
        }
    }
    /**
     * Shows the cached children of id and scrolls back to the top. It expects the cache entry to
     * exist, because request calls it only after a cache hit or after storing the list.
     */
    private void refershData(int level,String id) {
        adapter.clear();
        adapter.addAll(cacheMap.get(id));
        adapter.notifyDataSetChanged();
        lv1.setSelection(0);
        // 没有下级区县时直接提交当前选择
        if (level == QU && adapter.getCount() == 0) {
            // This submits only when the district list is truly empty. In SHEN and ALL_FIRST
            // modes, and when allcountry is set, request has already inserted a leading entry, so
            // the count is at least 1 and the user has to pick.
            okClick();
        }

    }
    /**
     * Only responses with code 100 are cached. After a failure or an error code, the same tap
     * requests again.
     */
    private void request(final int level,final String id){
        //使用缓存的数据
        if(cacheMap.containsKey(id)){
            // A cache hit returns at once without showing the loader, so going back and forth
            // between loaded levels costs no request.
            refershData(level,id);
            return;
        }
        showSelfLoadImg();
        // Only the SHI and QU levels send a parent id, under "areaAId" and "areaBId" respectively.
        // The top-level request has only the base parameters.
        Map<String,String> map = Constant.makeParam();
        if(level == SHI){
            map.put("areaAId",id);
        }else if(level == QU){
            map.put("areaBId",id);
        }
        getRequest(Constant.AREA_RELATION_URL(level), map, new HttpCallBack<RespObj<ArrayList<AreaModel>>>() {
            @Override
            public void onfail() {
                // The loader is dismissed on every exit path of the callback, because
                // showSelfLoadImg ran before the call.
                dismissSelfLoadImg();
                Utils.showToast(getContext(),R.string.server_err);
                back(level);
            }

            @Override
            public void onSuccess(RespObj<ArrayList<AreaModel>> resp) {
                dismissSelfLoadImg();
                // Only code 100 counts as success. Any other code shows the server message and
                // goes back a level, the same as a network failure.
                if(resp.code == 100) {
                    if (level == SHEN) {
                        // A null list becomes an empty one, so the leading-entry insert and the
                        // normalising loop below always have a list to work on.
                        if(resp.data == null){
                            resp.data = new ArrayList<AreaModel>();
                        }
                        // Top-level items already carry id and areaName, so the leading entry sets
                        // those fields directly and no copying loop is needed.
                        if(model == SHEN || firstAllFlag || model == ALL_FIRST) {
                            AreaModel defaultA = new AreaModel();
                            defaultA.areaName = "全国";
                            defaultA.id = "";
                            resp.data.add(0, defaultA);
                        }
                        cacheMap.put(id,resp.data);
                        refershData(level, id);
                    } else if (level == SHI) {
                        if(resp.data == null){
                            resp.data = new ArrayList<AreaModel>();
                        }
                        // Cities arrive with their id and name in areaBId and areaBName. The
                        // leading entry uses those fields too, because the loop below copies them
                        // into id and areaName for every item.
                        if(model == SHEN||getArguments().getBoolean("all1") || model == ALL_FIRST) {
                            AreaModel defaultA = new AreaModel();
                            defaultA.areaBName = "全省";
                            defaultA.areaBId = "";
                            resp.data.add(0, defaultA);
                        }
                        // Copies the fields so that the adapter and the empty-id checks in the tap
                        // handler can treat every level alike. For example, a city with areaBId
                        // "12" and areaBName "X" becomes id "12" and areaName "X".
                        for (AreaModel s : resp.data) {
                            s.id = s.areaBId;
                            s.areaName = s.areaBName;
                        }
                        cacheMap.put(id,resp.data);
                        refershData(level, id);
                    }else{
                        if(resp.data == null){
                            resp.data = new ArrayList<AreaModel>();
                        }
                        // SHEN and ALL_FIRST take priority. With either of them, allcountry is
                        // ignored and the leading district entry gets the first label. Both labels
                        // use an empty id, so picking either one submits the city.
                        if(model == SHEN || model == ALL_FIRST) {
                            AreaModel defaultA = new AreaModel();
                            defaultA.areaCName = "全市";
                            defaultA.areaCId = "";
                            resp.data.add(0, defaultA);
                        }else if(allcountry){
                            AreaModel defaultA = new AreaModel();
                            defaultA.areaCName = "不限";
                            defaultA.areaCId = "";
                            resp.data.add(0, defaultA);
                        }
                        for(AreaModel s : resp.data){
                            s.id = s.areaCId;
                            s.areaName = s.areaCName;
                        }
                        cacheMap.put(id,resp.data);
                        refershData(level, id);
                    }
                }else{
                    // A failure is never cached, so the next tap on the same item sends the
                    // request again.
                    Utils.showToast(getContext(),resp.msg);
                    back(level);
                }
            }
        });
    }

    /**
     * After a failed city or district request the list still shows the level above, so that level
     * is chosen again and the same tap asks once more.
     */
    private void back(int level) {
        if (level == SHI)
            textView1.performClick();
        else if (level == QU)
            textView2.performClick();
    }
    /**
     * Builds a fresh AreaModel from a search hit instead of posting the hit itself. Names come
     * from getArea1/2/3, and both setAreaId and areaCId take model.id(). The result is posted
     * under the same "model" key that okClick uses.
     */
    private void searchClick(AreaModel model){
        EventModel eventModel = new EventModel();
        eventModel.fromClass = AreaRelationWindow.class;
        eventModel.bundle = new Bundle();
        if(getArguments()!= null){
            try {
                // If "toclass" is missing or names no loadable class, the exception is only
                // printed, toClass stays unset, and the event is still posted.
                eventModel.toClass = Class.forName(getArguments().getString("toclass"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            eventModel.type = getArguments().getInt("type");
        }
        AreaModel returnA = new AreaModel();
        returnA.setAreaId(model.id());
        returnA.areaName = model.getArea1();
        returnA.areaBId = model.areaBId;
        returnA.areaBName = model.getArea2();
        returnA.areaCId = model.id();
        returnA.areaCName = model.getArea3();
        returnA.setName(model.getSearchName());
        eventModel.bundle.putSerializable("model",returnA);
        EventBus.getDefault().post(eventModel);
        getActivity().finish();
    }
    /**
     * Collects the tabs' tags into one result. The first-level tag is required. The second and
     * third, when present, are copied onto that same first-level object as areaB* and areaC*, and
     * that object is what gets posted.
     */
    private void okClick(){
        AreaModel one = (AreaModel) textView1.getTag();
        AreaModel two = (AreaModel) textView2.getTag();
        AreaModel three = (AreaModel) textView3.getTag();
        // The first-level tag can be null if the user taps a tab and the list comes back empty, so
        // the submit is refused and the screen stays open.
        if(one==null){
            Utils.showToast(getContext(),"请选择省份");
            return;
        }
        EventModel eventModel = new EventModel();
        eventModel.fromClass = AreaRelationWindow.class;
        eventModel.bundle = new Bundle();
        if (getArguments()!= null) {
            try {
                eventModel.toClass = Class.forName(getArguments().getString("toclass"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            eventModel.type = getArguments().getInt("type");
        }

        // id and areaName of the lower picks are used here, which is why request copies
        // areaBId/areaCId into id first. For example, a city with id "" from the leading entry
        // yields areaBId "".
        if (two != null){
            one.areaBId = two.id;
            one.areaBName = two.areaName;
        }
        if(three != null){
            one.areaCId = three.id;
            one.areaCName = three.areaName;
        }

        eventModel.bundle.putSerializable("model",one);
        EventBus.getDefault().post(eventModel);
        getActivity().finish();
    }

    /**
     * 高德定位
     * @param aMapLocation
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // Error code 0 is AMap's success code. Location runs in interval mode, but it is
            // stopped after the first callback either way, so at most one fix is used.
            if (aMapLocation.getErrorCode() == 0) {
                //可在其中解析amapLocation获取相应内容。
                aMapLocation.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表
                double latitude = aMapLocation.getLatitude();//获取纬度
                double lontidute = aMapLocation.getLongitude();//获取经度
                aMapLocation.getAccuracy();//获取精度信息
                // The coordinates are sent as absolute values to getAdd, which asks the server for
                // the matching area.
                getAdd(Math.abs(latitude), Math.abs(lontidute));
                mlocationClient.stopLocation();
            } else {
                //定位失败:
                Log.e("AmapError","location Error, ErrCode:" + aMapLocation.getErrorCode() + ", errInfo:" + aMapLocation.getErrorInfo());
                mlocationClient.stopLocation();
            }
        }
    }

    @Override
    public int layoutId() {
        // The layout must contain every view id looked up in initView, including the search bar
        // and the location label.
        return R.layout.three_list;
    }


    /**
     * Adapter for the shared level list. Each row is a plain TextView showing getName().
     */
    private class ItemAdapter extends EnhancedAdapter<AreaModel>{

        public ItemAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            TextView tv = (TextView) view;
            AreaModel model = getItem(position);
            tv.setText(model.getName());
        }

        @Override
        protected View newView(Context context, int position, ViewGroup root) {
            // 10 dp is converted to pixels so that row spacing looks the same across screen
            // densities.
            final int padding = Utils.convertDIP2PX(context, 10);
            TextView tv = new TextView(getContext());
            tv.setTextSize(14);
            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.text_drak));
            tv.setPadding(padding, padding, padding, padding);
            return tv;
        }
        /**
         * Keeps a single check mark: every checked item is cleared first, then the given item is
         * checked and the list is redrawn.
         */
        public void chooseItem(AreaModel area){
            for(AreaModel temp : this.dataList){
                if (temp.isCheck()){
                    temp.setCheck(false);
                }
            }
            area.setCheck(true);
            notifyDataSetChanged();
        }

        /**
         * Returns the first checked item in list order, or null when none is checked.
         */
        public AreaModel getChooseItem(){
            AreaModel item = null;
            for(AreaModel temp : this.dataList){
                if (temp.isCheck()){
                    item = temp;
                    break;
                }
            }
            return item;
        }
    }

    /**
     * Adapter for search hits. Rows are single-line and show getSearchName() instead of getName().
     */
    private class SimpleItemAdapter extends EnhancedAdapter<AreaModel>{
        public SimpleItemAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            TextView tv = (TextView) view;
            AreaModel model = getItem(position);
            tv.setText(model.getSearchName());

        }

        @Override
        protected View newView(Context context, int position, ViewGroup root) {
            TextView tv = new TextView(context);
            tv.setSingleLine();
            tv.setTextSize(14);
            final int padding = Utils.convertDIP2PX(context, 10);
            tv.setPadding(padding, padding, padding, padding);
            tv.setTextColor(ContextCompat.getColor(context, R.color.text_drak));
            return tv;
        }
    }


    private void getAdd(double latitude, double lontidute){
        Map<String,String> map = Constant.makeParam();
        map.put("lat", String.valueOf(latitude));
        map.put("log", String.valueOf(lontidute));
        postRequest(Constant.getAdd, map, new HttpCallBack<RespObj<AreaModel>>() {
            @Override
            public void onSuccess(RespObj<AreaModel> resp) {
                if (resp.code == 100) {
                    final AreaModel model = resp.data;
                    model.id = model.area1Id;
                    model.areaName = model.area1;
                    model.areaBId = model.area2Id;
                    model.areaBName = model.area2;
                    model.areaCName = model.area3;
                    model.areaCId = model.area3Id;
                    locationView.setText(String.format("当前位置: %s", model.allName()));
                    // The listener is set only after a successful lookup. Until then, tapping the
                    // label does nothing.
                    locationView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventModel eventModel = new EventModel();
                            eventModel.fromClass = AreaRelationWindow.class;
                            eventModel.bundle = new Bundle();
                            if(getArguments()!= null){
                                try {
                                    eventModel.toClass = Class.forName(getArguments().getString("toclass"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                eventModel.type = getArguments().getInt("type");
                            }
                            eventModel.bundle.putSerializable("model",model);
                            EventBus.getDefault().post(eventModel);
                            getActivity().finish();
                        }
                    });
                }

            }

            // A failed lookup is ignored, so the label keeps its earlier text and no click action
            // is added.
            @Override
            public void onfail() {
            }
        });


    }
    /**
     * The client is stopped and then destroyed, but only if requestLocation ever created it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mlocationClient != null) {
            mlocationClient.stopLocation();//停止定位
            mlocationClient.onDestroy();//销毁定位客户端。
        }
    }
    /**
     * Creates a new client on each call, with high accuracy and a 2000 ms interval.
     * onLocationChanged stops it after the first callback.
     */
    private void requestLocation(){
        mlocationClient = new AMapLocationClient(getContext());
        mLocationOption = new AMapLocationClientOption();

        //设置定位监听
        mlocationClient.setLocationListener(this);

        //设置为高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔为2000ms
        mLocationOption.setInterval(2000);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.startLocation();
    }
    /**
     * Sends the trimmed text, or the raw listener text, as "areaName" to the fuzzy search
     * endpoint.
     */
    private void toSearch(String string){
        // Empty text hides the result list and sends no request.
        if(TextUtils.isEmpty(string)){
            searchLV.setVisibility(View.GONE);
            return;
        }
        // The list is shown before the reply arrives, so earlier results stay visible until a
        // successful reply replaces them. A failure leaves them in place.
        searchLV.setVisibility(View.VISIBLE);
        showSelfLoadImg();
        Map<String,String> map = Constant.makeParam();
        map.put("areaName",string);
        postRequest(Constant.confuseSearch, map, new HttpCallBack<RespObj<List<AreaModel>>>() {
            @Override
            public void onfail() {
                dismissSelfLoadImg();
                Utils.showToast(getContext(),R.string.server_err);
            }

            @Override
            public void onSuccess(RespObj<List<AreaModel>> resp) {
                dismissSelfLoadImg();
                if(resp.code == 100){
                   // Results replace the list entirely instead of being appended.
                   searchAdapter.clear();
                    searchAdapter.addAll(resp.data);
                    searchAdapter.notifyDataSetChanged();
                }else{
                    Utils.showToast(getContext(),resp.msg);
                }
            }
        });
    }

}
