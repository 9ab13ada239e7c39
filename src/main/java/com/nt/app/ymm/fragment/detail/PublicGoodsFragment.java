/*
 * Builds a form for publishing a goods listing and posts it to the server as a form, with a
 * multipart file part when images are attached. The start and end areas and the goods type are
 * picked in popup windows opened through FragmentUtil. Their results return as EventBus events,
 * and onUserEvent stores them on the tags of the views that post later reads. The loading date
 * comes from a date dialog, and images come from PickImageHelper into an ImageUploadAdapter whose
 * first item is the add-image entry. The fragment must stay registered with EventBus from onCreate
 * to onDestroy for those popup results to arrive.
 */
package com.nt.app.ymm.fragment.detail;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.R;
import com.nt.app.ymm.adapter.ImageUploadAdapter;
import com.nt.app.ymm.fragment.window.AreaRelationWindow;
import com.nt.app.ymm.fragment.window.GoosTypeWindow;
import com.nt.app.ymm.image.StorageType;
import com.nt.app.ymm.image.StorageUtil;
import com.nt.app.ymm.image.StringUtil;
import com.nt.app.ymm.image.picker.PickImageHelper;
import com.nt.app.ymm.image.picker.model.PhotoInfo;
import com.nt.app.ymm.image.picker.model.PickerContract;
import com.nt.app.ymm.image.picker.util.AttachmentStore;
import com.nt.app.ymm.image.picker.util.ImageUtil;
import com.nt.app.ymm.models.AreaModel;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.tools.Constant;
import com.nt.app.ymm.widgets.AppDialogBuilder;
import com.nt.app.ymm.widgets.DateDialogBuilder;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class PublicGoodsFragment extends BaseFragment {
    public static final String MIME_JPEG = "image/jpeg";
    public static final String JPG = ".jpg";
    /**
     * Remembers which area TextView (start or end) opened the area window, so that onUserEvent
     * knows where to write the returned area; area() sets it before each popup.
     */
    TextView currentView;
    TextView startTV, endTV;
    TextView check1, check2, check3, timeTV,typeTV;
    /**
     * The text1 to text7 views map in order to length, width, height, diameter, weight,
     * need_car_type and price in post.
     */
    EditText lenET, widthET, heightET, circleET, weightET, areaET, moneyET, nameET, bakET;
    /**
     * Used both as the permission request code and as the request code handed to the image picker.
     */
    private static final int PERMISSION_CODE = 100;
    /**
     * Holds the add-image entry at position 0 followed by the picked images; the item count
     * therefore includes that entry, which the image limits and the upload loop rely on.
     */
    private ImageUploadAdapter imgAdapter;

    @Override
    public int layoutId() {
        return R.layout.public_goods;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregistration in onDestroy, so popup results can reach
        // onUserEvent for the fragment's whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Acts only on events addressed to this class. An area result becomes the tag of the TextView
     * recorded in currentView, and post treats a non-null tag as proof that the area was chosen. A
     * goods-type result stores the item's id as the type view's tag, and post sends that id as
     * goodsTypeID.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUserEvent(EventModel eventModel) {
        if(eventModel.fromClass == AreaRelationWindow.class && eventModel.toClass == PublicGoodsFragment.class){
            AreaModel model = (AreaModel) eventModel.bundle.getSerializable("model");
            currentView.setTag(model);
            currentView.setText(model.allName());
        }else if(eventModel.fromClass == GoosTypeWindow.class && eventModel.toClass == PublicGoodsFragment.class){
            ChooseItem model = (ChooseItem) eventModel.bundle.getSerializable("model");
            typeTV.setText(model.getTitle());
            typeTV.setTag(model.getId());
        }
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {
        // Hands the loading indicator view to the base class, which showSelfLoadImg and
        // dismissSelfLoadImg toggle while a post is in flight.
        initSelfLoadImg(view.findViewById(R.id.load));


        TextView tip = (TextView) view.findViewById(R.id.tip);
        SpannableString ss = new SpannableString(" 欢迎平台内各用户添加本平台客服微信：13800000000，欢迎各用户提出意见或建议，欢迎反馈信息到微信号以便我们及时作出改进，谢谢！点开屏幕下部的\"带路\"，有验证核实司机身份的功能。");
        // The ImageSpan covers characters 0 to 1, so it replaces the string's leading space and
        // draws the tip icon before the text.
        ImageSpan imgspan = new ImageSpan(getContext(), R.mipmap.icon_tip);
        ss.setSpan(imgspan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tip.setText(ss);

        startTV = (TextView)view.findViewById(R.id.title);
        endTV = (TextView)view.findViewById(R.id.title1);
        startTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing 3 marks the start field; area() only checks for 3, so the end field's 1
                // just means "not the start".
                area(v,3);
            }
        });
        endTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                area(v,1);
            }
        });
        // Toggles independently of check2 and check3, and the left drawable shows the current
        // state. Its selected flag decides whether post sends valuable.
        check1 = (TextView)view.findViewById(R.id.check1);
        check1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(check1.isSelected()){
                    check1.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.nim_picker_orignal_normal,0,0,0);
                }else {
                    check1.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.nim_picker_image_selected,0,0,0);
                }
                check1.setSelected(!v.isSelected());
            }
        });

        // check2 and check3 act as an optional either-or pair: selecting one clears the other, and
        // tapping a selected one clears it, so both may end up unselected.
        check2 = (TextView)view.findViewById(R.id.check2);
        check2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(check2.isSelected()){
                    check2.setSelected(false);
                    check2.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.nim_picker_orignal_normal,0,0,0);
                }else {
                    check2.setSelected(true);
                    check2.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.nim_picker_image_selected,0,0,0);
                    check3.setSelected(false);
                    check3.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.nim_picker_orignal_normal,0,0,0);
                }
            }
        });
        check3 = (TextView)view.findViewById(R.id.check3);
        check3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(check3.isSelected()){
                    check3.setSelected(false);
                    check3.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.nim_picker_orignal_normal,0,0,0);
                }else {
                    check3.setSelected(true);
                    check3.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.nim_picker_image_selected,0,0,0);
                    check2.setSelected(false);
                    check2.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.nim_picker_orignal_normal,0,0,0);
                }
            }
        });

        lenET = (EditText)view.findViewById(R.id.text1);
        widthET = (EditText)view.findViewById(R.id.text2);
        heightET = (EditText)view.findViewById(R.id.text3);
        circleET = (EditText)view.findViewById(R.id.text4);
        weightET = (EditText)view.findViewById(R.id.text5);
        areaET = (EditText)view.findViewById(R.id.text6);
        moneyET = (EditText)view.findViewById(R.id.text7);
        typeTV = (TextView)view.findViewById(R.id.type);
        // Opens the goods-type window with search off; the chosen type comes back through
        // onUserEvent.
        typeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("toclass",PublicGoodsFragment.class.getName());
                bundle.putBoolean("search",false);
                FragmentUtil.popUpWindow(getActivity(), GoosTypeWindow.class, bundle);
            }
        });
        // Starts as an empty string, so that post sends an empty goodsTypeID when no type was
        // picked.
        typeTV.setTag("");
        nameET = (EditText)view.findViewById(R.id.name);
        timeTV = (TextView)view.findViewById(R.id.time);
        timeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is seeded with the date text already shown, and a confirmed date is
                // written back using Utils.dateFormat; post requires this text to be non-empty.
                new DateDialogBuilder(getContext(), timeTV.getText().toString(), DateType.TYPE_YMD, new OnSureLisener() {
                    @Override
                    public void onSure(Date date) {
                        timeTV.setText(Utils.dateFormat.format(date));
                    }
                });
            }
        });
        bakET = (EditText)view.findViewById(R.id.input);

        RecyclerView grid = (RecyclerView) view.findViewById(R.id.mRootView);
        // The picked images are laid out in a single horizontal row.
        grid.setLayoutManager(new LinearLayoutManager(getContext(), OrientationHelper.HORIZONTAL, false));

        view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post(v);
            }
        });

        // The bare ChooseItem added first is the add-image entry. chooseItem reacts only to items
        // of type 0, while picked images are added with type 1.
        imgAdapter = new ImageUploadAdapter(getContext());
        imgAdapter.addItem(new ChooseItem());

        imgAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter stores each row's ChooseItem as a view tag under the
                // R.mipmap.ic_launcher key, which both listeners read back.
                ChooseItem item = (ChooseItem) v.getTag(R.mipmap.ic_launcher);
                chooseItem(item);
            }
        });

        imgAdapter.setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final ChooseItem item = (ChooseItem) v.getTag(R.mipmap.ic_launcher);
                // Type 0 is the add-image entry, so it can never be deleted.
                if (item.getType() == 0)
                    return false;
                new AppDialogBuilder(getContext())
                        .setTitle(R.string.tip)
                        .setMessage("确定删除吗？")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removing the item shrinks the count that chooseItem and showPick
                                // use, which frees a slot for another image.
                                imgAdapter.remove(item);
                                imgAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
                return false;
            }
        });
        grid.setAdapter(imgAdapter);
        // Posted to the main looper, so it runs 200 ms after initView returns and hides any
        // keyboard raised for lenET during setup.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSoftInput(lenET);
            }
        },200);
    }

    /**
     * Validates the form, then sends it. The button's selected state doubles as an in-flight flag:
     * it blocks repeat taps until onError or onResponse clears it.
     */
    private void post(final View view){
        // A null tag means no area has come back from the area window yet.
        if(startTV.getTag() == null){
            Utils.showToast(getContext(), "出发地不能为空");
            return;
        }
        if(endTV.getTag() == null){
            Utils.showToast(getContext(), "目的地不能为空");
            return;
        }
        if(TextUtils.isEmpty(timeTV.getText().toString().trim())){
            Utils.showToast(getContext(), "装车时间不能为空");
            return;
        }
        // This check runs after the validation toasts, so an invalid form still reports its errors
        // while a request is pending.
        if(view.isSelected())
            return;

        showSelfLoadImg();
        view.setSelected(true);

        // Begins from the shared base parameters in Constant.makeParam, and the form fields are
        // added on top.
        Map<String, String> params = Constant.makeParam();
        AreaModel startModel = (AreaModel) startTV.getTag();
        AreaModel endModel = (AreaModel) endTV.getTag();
        // A missing areaCId is sent as an empty string rather than being left out.
        params.put("areaCSelect",TextUtils.isEmpty(startModel.areaCId)?"":startModel.areaCId);
        params.put("endCSelect",TextUtils.isEmpty(endModel.areaCId)?"":endModel.areaCId);
        // Each flag is added only when its box is selected, so its value is always "1"; an
        // unchecked box leaves its key out of the request.
        if(check1.isSelected())
        params.put("valuable" ,check1.isSelected() ? "1" : "0");
        if(check2.isSelected())
        params.put("need2car" ,check2.isSelected() ? "1" : "0");
        if(check3.isSelected())
        params.put("need3car" ,check3.isSelected() ? "1" : "0");
        params.put("need_car_type" ,areaET.getText().toString().trim());
        params.put("price" ,moneyET.getText().toString().trim());
        params.put("length" , lenET.getText().toString().trim());
        params.put("width" ,widthET.getText().toString().trim());
        params.put("height" ,heightET.getText().toString().trim());
        params.put("diameter" ,circleET.getText().toString().trim());
        params.put("weight" ,weightET.getText().toString().trim());
        params.put("name" ,nameET.getText().toString().trim());
        params.put("loadDateStr" ,timeTV.getText().toString().trim());
        params.put("memo" ,bakET.getText().toString().trim());
        // Holds the id set by onUserEvent, or the empty string set in initView.
        if(typeTV.getTag() != null)
            params.put("goodsTypeID" ,typeTV.getTag().toString());
        else
        params.put("goodsTypeID" ,"");

        //-------------文件
        Map<String, File> fileMap = new HashMap<>();
        // Index 0 is the add-image entry, so the loop starts at 1. With the entry plus 2 images
        // the count is 3, and indexes 1 and 2 are uploaded. Files are keyed by file name, so two
        // images with the same name collapse into one entry.
        if(imgAdapter.getItemCount()>1){
            for (int i = 1; i < imgAdapter.getItemCount(); i++) {
                File file = new File(imgAdapter.getItem(i).getImageurl());
                fileMap.put(file.getName(),file);
            }
        }

        // The endpoint depends on whether there are images: public_goods_1 when there are none,
        // otherwise public_goods with the images as the imgFileArr part.
        PostFormBuilder builder = OkHttpUtils.post().url(fileMap.isEmpty() ? Constant.public_goods_1 : Constant.public_goods).params(params);
        if(!fileMap.isEmpty()){
            builder.files("imgFileArr" ,fileMap);
        }
        builder.build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Clears the in-flight flag and the loading indicator so the user can retry.
                view.setSelected(false);
                dismissSelfLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // Cleared before parsing, so a response that is not JSON still leaves the
                    // button usable. The exception shows the server error text.
                    view.setSelected(false);
                    dismissSelfLoadImg();
                    JSONObject obj = new JSONObject(response);
                    // Only code 100 counts as success; any other code shows the server's msg text.
                    // A missing field or a body that isn't JSON throws and falls through to the
                    // generic error toast.
                    if(100 == obj.getInt("code")) {
                        Utils.showToast(getContext(), "发布成功");

                        // The hosting activity is closed after success, with a null check in case
                        // the fragment has already been detached.
                        if (getActivity() != null)
                            getActivity().finish();

                        // Only fromClass is set, so receivers can tell that a listing was just
                        // published; toClass is left unset.
                        EventModel eventModel = new EventModel();
                        eventModel.fromClass = PublicGoodsFragment.class;
                        EventBus.getDefault().post(eventModel);
                    }
                    else
                        Utils.showToast(getContext(), obj.getString("msg"));
                }catch (Exception e){
                    Utils.showToast(getContext(), R.string.server_err);
                }
            }
        });
    }

    /**
     * Records the tapped view in currentView and then opens the area window. Only the start field
     * (location 3) asks for "location"; both requests use model 0, search on, and name this class
     * as the target of the result.
     */
    private void area(View view, int location) {
        currentView = (TextView)view;
        Bundle bundle = new Bundle();
        if(location == 3)
        bundle.putBoolean("location",true);
        bundle.putInt("model", 0);
        bundle.putString("toclass", PublicGoodsFragment.class.getName());
        bundle.putBoolean("search",true);
        FragmentUtil.popUpWindow(getActivity(), AreaRelationWindow.class, bundle);
    }

    /**
     * Only the add-image entry (type 0) starts picking. At a count of 6 (the entry plus 5 images)
     * the limit toast is shown instead.
     */
    private void chooseItem(final ChooseItem item) {
        if(item.getType() == 0){
            if(imgAdapter.getItemCount()>= 6){
                Utils.showToast(getContext(), "最多5张");
                return;
            }

            // The picker starts only when camera, read-storage and write-storage permissions are
            // all held; otherwise all three are requested together and onRequestPermissionsResult
            // continues.
            if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                showPick();
            }else{
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==PERMISSION_CODE){
            // Results follow the order of the request array. The length check guards against the
            // empty result array that comes back when a request is interrupted; any denial shows a
            // toast instead of the picker.
            if(grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED ){
                showPick();
            }else{
                Utils.showToast(getActivity(), "请先设置权限");
            }
        }
    }

    /**
     * Builds a fresh temp-storage path from a random 32-character id plus .jpg, so each pick gets
     * its own output file.
     */
    private String tempFile() {
        return StorageUtil.getWritePath(StringUtil.get32UUID() + JPG, StorageType.TYPE_TEMP);
    }

    private void showPick(){
        PickImageHelper.PickImageOption option = new PickImageHelper.PickImageOption();
        // Limits the selection to the free slots. For example, with the entry plus 2 images the
        // count is 3, so 6 − 3 = 3 more may be picked, and the total stays at 5.
        option.multiSelectMaxCount = 6-imgAdapter.getItemCount();
        option.crop = false;
        option.cropOutputImageWidth = 720;
        option.cropOutputImageHeight = 720;
        option.outputPath = tempFile();
        PickImageHelper.pickImage(this, PERMISSION_CODE, option);
    }

    /**
     * Handles any successful result without checking the request code. A list of photos takes
     * priority over the single file_path extra, and each image kept is added as a type 1 item.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            List<PhotoInfo> photos = PickerContract.getPhotos(data);
            String crop = data.getStringExtra("file_path");
            // Shows an error toast when the result carries neither photos nor a file path.
            if (TextUtils.isEmpty(crop) && (null == photos || photos.size()==0)) {
                Toast.makeText(getActivity(), R.string.picker_image_error, Toast.LENGTH_LONG).show();
                return;
            }

            //多选
            if (photos != null && photos.size() > 0) {
                for (final PhotoInfo photo : photos) {
                    File ori = new File(photo.getAbsolutePath());
                    // Each photo is rescaled as a JPEG before it is added. A photo that fails to
                    // scale is skipped, and the loop continues with the rest.
                    File scaledFile = ImageUtil.getScaledImageFileWithMD5(ori, MIME_JPEG);

                    // 非本地选取时删除原始图片
                    if (!data.getExtras().getBoolean("from_local", true)) {
                        AttachmentStore.delete(photo.getAbsolutePath());
                    }
                    if (null == scaledFile) {
                        continue;
                    }
                    ImageUtil.makeThumbnail(getActivity(), scaledFile);

                    String url = scaledFile.getAbsolutePath();
                    ChooseItem item = new ChooseItem();
                    item.setType(1);
                    item.setImageurl(url);
                    imgAdapter.addItem(item);
                }
                // The list is refreshed once after the loop rather than after each addition.
                imgAdapter.notifyDataSetChanged();
            }else if (!TextUtils.isEmpty(crop)) {
                File ori = new File(crop);
                File scaledFile = ImageUtil.getScaledImageFileWithMD5(ori, MIME_JPEG);
                // 非本地选取时删除原始图片
                if (!data.getExtras().getBoolean("from_local", true)) {
                    AttachmentStore.delete(crop);
                }
                // Unlike the multi-photo path, a single image that fails to scale stops processing
                // with an error toast.
                if (null == scaledFile) {
                    Toast.makeText(getActivity(), R.string.picker_image_error, Toast.LENGTH_LONG).show();
                    return;
                }
                ImageUtil.makeThumbnail(getActivity(), scaledFile);

                String url = scaledFile.getAbsolutePath();
                ChooseItem item = new ChooseItem();
                item.setType(1);
                item.setImageurl(url);
                imgAdapter.addItem(item);
                imgAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hides the keyboard for every input field. Exceptions are swallowed, so a call made before
     * initView has assigned the fields does nothing.
     */
    public void hideInput() {
        try {
            hideSoftInput(lenET);
            hideSoftInput(widthET);
            hideSoftInput(heightET);
            hideSoftInput(circleET);
            hideSoftInput(weightET);
            hideSoftInput(areaET);
            hideSoftInput(nameET);
            hideSoftInput(bakET);
            hideSoftInput(moneyET);
        }catch (Exception e){

        }
    }
}
