/*
 * Second step of driver verification: collects a vehicle-licence photo and vehicle details, then
 * uploads them with the name, ID number and three photo paths that AuthDriverFragment.next() put
 * into this fragment's arguments. Vehicle type and brand come back from popup windows as
 * EventModel events over EventBus, and each chosen id is kept as a view tag until submit. A photo
 * pick runs through a permission check, the picker, then onActivityResult, which stores the scaled
 * file in xszFile. On success, and also on skip, the activity finishes and an EventModel from this
 * class is posted, which AuthDriverFragment handles by finishing its own activity.
 */
package com.nt.app.ymm.fragment.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.window.BrandWindow;
import com.nt.app.ymm.fragment.window.VehicleTypeWindow;
import com.nt.app.ymm.image.StorageType;
import com.nt.app.ymm.image.StorageUtil;
import com.nt.app.ymm.image.StringUtil;
import com.nt.app.ymm.image.picker.PickImageHelper;
import com.nt.app.ymm.image.picker.util.AttachmentStore;
import com.nt.app.ymm.image.picker.util.ImageUtil;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.tools.Constant;
import com.nt.app.ymm.tools.ViewTool;
import com.nt.app.ymm.widgets.DateDialogBuilder;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.util.Date;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class AuthCarFragment extends BaseFragment {

    /**
     * Passed to ImageUtil.getScaledImageFileWithMD5 as the MIME type for the scaled picture.
     */
    public static final String MIME_JPEG = "image/jpeg";
    /**
     * Request code for the camera and storage permission request; onRequestPermissionsResult acts
     * only on results carrying this code.
     */
    private static final int PERMISSION_CODE = 100;

    private ImageView imgView;
    private EditText carET,lengET,weightET,addressET;
    private TextView typeTV,brandTV,dateTV;
    /**
     * Scaled licence photo from the last successful pick; null until then, and authPost refuses to
     * submit while it is null or its file no longer exists.
     */
    private File xszFile;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime so choices made in the popup windows reach
        // this screen while they are in front; onDestroy unregisters so EventBus stops holding and
        // delivering to the destroyed instance.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUserEvent(EventModel eventModel) {
        // Both branches check the sender and toClass, so events aimed at other screens are
        // ignored. The chosen id goes into a tag keyed by R.mipmap.ic_launcher; authPost treats a
        // missing tag as no selection and sends that id, not the shown title.
        if (eventModel.fromClass == VehicleTypeWindow.class && eventModel.toClass == AuthCarFragment.class){
            ChooseItem item = (ChooseItem)eventModel.bundle.getSerializable("model");
            typeTV.setText(String.format("%s", item.getTitle()));
            typeTV.setTag(R.mipmap.ic_launcher, item.getId());
        }
        else if (eventModel.fromClass == BrandWindow.class && eventModel.toClass == AuthCarFragment.class){
            ChooseItem item = (ChooseItem)eventModel.bundle.getSerializable("model");
            brandTV.setText(String.format("%s", item.getTitle()));
            brandTV.setTag(R.mipmap.ic_launcher, item.getId());
        }
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {
        getToolbar().setTitle("司机身份认证");
        getToolbar().setBackButton(R.mipmap.icon_back);

        // Skipping ends this step the same way a successful upload does: finish, then post an
        // EventModel from this class so the AuthDriverFragment screen closes too.
        getToolbar().addRightText("跳过", ContextCompat.getColor(getContext(),R.color.blue), 14, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
                EventModel model = new EventModel();
                model.fromClass = AuthCarFragment.class;
                EventBus.getDefault().post(model);
            }
        });

        imgView = (ImageView)view.findViewById(R.id.text1);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseImage();
            }
        });

        LinearLayout root = (LinearLayout)view.findViewById(R.id.root);
        carET = ViewTool.addEditText2(root, inflater, "车牌号");
        carET.setInputType(InputType.TYPE_CLASS_TEXT);
        typeTV = ViewTool.addTextView(root, inflater, "车型");
        typeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bundle names this class as toclass; onUserEvent in turn accepts only events
                // whose toClass is this class.
                Bundle bundle = new Bundle();
                bundle.putBoolean("search", false);
                bundle.putString("toclass", AuthCarFragment.class.getName());
                FragmentUtil.popUpWindow(getActivity(), VehicleTypeWindow.class, bundle);
            }
        });
        lengET = ViewTool.addEditText2(root, inflater, "车长(米)");
        // Numeric keyboard with the decimal flag, so values such as 4.2 can be typed.
        lengET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        weightET = ViewTool.addEditText2(root, inflater, "载重(吨)");
        weightET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        brandTV = ViewTool.addTextView(root, inflater, "车辆品牌");
        brandTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("toclass", AuthCarFragment.class.getName());
                FragmentUtil.popUpWindow(getActivity(), BrandWindow.class, bundle);
            }
        });
        dateTV = ViewTool.addTextView(root, inflater, "出厂年份");
        dateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field's current text is handed to the dialog along with year-only mode; the
                // confirmed date is written back through Utils.YEARFORMAT, and authPost sends that
                // text as myear.
                new DateDialogBuilder(getContext(),dateTV.getText().toString(), DateType.TYPE_Y, new OnSureLisener() {
                    @Override
                    public void onSure(Date date) {
                        dateTV.setText(Utils.YEARFORMAT.format(date));
                    }
                });
            }
        });
        addressET = ViewTool.addEditText2(root, inflater, "日常停靠地");

        // Deferred by 100 ms so it runs after the views built above are in place; focus moves to
        // the photo view and hideSoftInput(carET) hides the keyboard, so the form does not open in
        // text entry.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imgView.requestFocus();
                hideSoftInput(carET);
            }
        },100);

        view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authPost(view);
            }
        });
    }


    private String tempFile(){
        // Output path for the picker: a name from StringUtil.get32UUID() with a .jpg suffix, under
        // the temp storage type.
        return StorageUtil.getWritePath(StringUtil.get32UUID() + ".jpg",
                StorageType.TYPE_TEMP);
    }

    private void chooseImage() {
        // The picker opens directly only when all three permissions are already granted; if any
        // one is missing, all three are requested and the flow continues in
        // onRequestPermissionsResult.
        if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ){
            showPick();
        }else {
            requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CODE){
            // The length check covers the empty result array Android returns when the request is
            // interrupted; indexes 0 to 2 follow the order of the array requested in chooseImage.
            if (grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                showPick();
            } else {
                Utils.showToast(getActivity(), "请先设置权限");
            }
        }
    }

    private void showPick(){
        PickImageHelper.PickImageOption option = new PickImageHelper.PickImageOption();
        // One image only, with crop off; outputPath gets a new temp path on every call.
        option.multiSelectMaxCount = 1;
        option.crop = false;
        option.cropOutputImageWidth = 720;
        option.cropOutputImageHeight = 720;
        option.outputPath = tempFile();
        PickImageHelper.pickImage(getContext(), 100, option);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any RESULT_OK result reaching this fragment is handled as
        // a licence photo, and data must then be non-null.
        if (resultCode == Activity.RESULT_OK) {
            String file_path = data.getStringExtra("file_path");

            if (TextUtils.isEmpty(file_path)) {
                Toast.makeText(getActivity(), R.string.picker_image_error, Toast.LENGTH_LONG).show();
                return;
            }

            File file = ImageUtil.getScaledImageFileWithMD5(new File(file_path), MIME_JPEG);
            // from_local defaults to true when absent; when false, the picker's original file is
            // deleted right after scaling, even if scaling failed and file is null below.
            boolean isLocal = data.getExtras().getBoolean("from_local", true);
            if (!isLocal){
                AttachmentStore.delete(file_path);
            }
            if (file == null) {
                Toast.makeText(getActivity(), R.string.picker_image_error, Toast.LENGTH_LONG).show();
                return;
            } else {
                // 创建一个缩略图
                ImageUtil.makeThumbnail(getActivity(), file);
            }

            String path = file.getAbsolutePath();
            // Only a fully processed image replaces xszFile; an empty path or failed scaling above
            // returns early and leaves the previous photo in place.
            xszFile = new File(path);
            Glide.with(getContext()).load(xszFile).into(imgView);
        }
    }

    // 校验并提交司机与车辆认证信息
    private void authPost(View v){
        // Checks run one by one and return at the first failure, so at most one toast appears per
        // tap; type and brand count as chosen only once a popup event has set their id tag.
        if (xszFile == null || !xszFile.exists()){
            Utils.showToast(getContext(), "行驶证不能为空");
            return;
        }
        if (TextUtils.isEmpty(carET.getText().toString().trim())){
            Utils.showToast(getContext(), "车牌号不能为空");
            return;
        }
        if (TextUtils.isEmpty(lengET.getText().toString().trim())){
            Utils.showToast(getContext(), "车长不能为空");
            return;
        }
        if (TextUtils.isEmpty(weightET.getText().toString().trim())){
            Utils.showToast(getContext(), "载重不能为空");
            return;
        }
        if (typeTV.getTag(R.mipmap.ic_launcher) == null){
            Utils.showToast(getContext(), "车型不能为空");
            return;
        }
        if (brandTV.getTag(R.mipmap.ic_launcher) == null){
            Utils.showToast(getContext(), "车辆品牌不能为空");
            return;
        }
        if (TextUtils.isEmpty(dateTV.getText().toString().trim())){
            Utils.showToast(getContext(), "出厂年份不能为空");
            return;
        }
        if (TextUtils.isEmpty(addressET.getText().toString().trim())){
            Utils.showToast(getContext(), "日常停靠地不能为空");
            return;
        }

        // v is button1; its selected state marks an upload in flight, so taps during a request are
        // dropped. It is set just before the request and cleared in both callbacks.
        if (v.isSelected()){
            return;
        }

        showLoadImg();

        // These keys come from AuthDriverFragment's arguments; a missing key makes getString
        // return null and new File(null) throw a NullPointerException, so this screen must be
        // opened with all of them.
        File header = new File(getArguments().getString("header"));
        File sfz = new File(getArguments().getString("sfz"));
        File jsz = new File(getArguments().getString("jsz"));

        // Constant.makeParam supplies the base map and the form fields are added on top, trimmed
        // the same way as in the checks above, so each value that passed validation is sent as
        // checked.
        Map<String, String> params = Constant.makeParam();
        params.put("name", getArguments().getString("name"));
        params.put("idCardNo", getArguments().getString("idCardNo"));
        params.put("carNo", carET.getText().toString().trim());
        params.put("carTypeId", typeTV.getTag(R.mipmap.ic_launcher).toString().trim());
        params.put("carLen", lengET.getText().toString().trim());
        params.put("carLoad", weightET.getText().toString().trim());
        params.put("carBrandId", brandTV.getTag(R.mipmap.ic_launcher).toString().trim());
        params.put("myear", dateTV.getText().toString().trim());
        params.put("portArea", addressET.getText().toString().trim());

        v.setSelected(true);
        // One multipart POST carries all four photos: the three from the previous step as headImg,
        // idCardImg and driveLicenseImg, and this screen's xszFile as xsImg.
        OkHttpUtils.post().url(Constant.driverUpload)
                .params(params)
                .addFile("headImg",header.getName(),header)
                .addFile("idCardImg",sfz.getName(),sfz)
                .addFile("driveLicenseImg",jsz.getName(),jsz)
                .addFile("xsImg",xszFile.getName(),xszFile)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network failure clears the loading view and the in-flight flag, so
                        // submit can be tapped again.
                        dismissLoadImg();
                        v.setSelected(false);
                        Utils.showToast(getContext(), R.string.server_err);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // The reset happens before parsing, so a body that fails to parse still
                        // leaves the button usable. Such a failure shows the server error text.
                        dismissLoadImg();
                        v.setSelected(false);
                        try {
                            JSONObject  json = new JSONObject(response);
                            int code = json.getInt("code");
                            // Only code 100 counts as success: the activity is finished if still
                            // attached, then the posted EventModel closes the AuthDriverFragment
                            // screen too. Any other code shows msg and keeps the form filled for
                            // another try; a missing msg throws and lands in the catch.
                            if (100 == code){
                                Utils.showToast(getContext(), "申请成功");
                                if (getActivity() != null)
                                    getActivity().finish();
                                EventModel model = new EventModel();
                                model.fromClass = AuthCarFragment.class;
                                EventBus.getDefault().post(model);
                            }
                            else {
                                Utils.showToast(getContext(), json.getString("msg"));
                            }
                        }
                        catch (Exception e){
                            Utils.showToast(getContext(), R.string.server_err);
                        }
                    }
                });
    }



    @Override
    public int layoutId() {
        // The layout must provide text1, root and button1, which initView looks up by id.
        return R.layout.auth_car;
    }
}
