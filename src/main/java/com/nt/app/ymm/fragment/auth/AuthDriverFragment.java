/*
 * First step of driver verification: gathers the real name, ID number and three photos, then opens
 * AuthCarFragment in a new activity with a Bundle of the text values and the photos' absolute
 * paths. The three image views share one pick flow: chooseImg records in fields which view was
 * tapped and whether to crop, the permission check and picker run, and onActivityResult uses the
 * recorded view id to choose which file field and image view receive the result. The fragment
 * stays subscribed to EventBus so that when the next step posts an EventModel from
 * AuthCarFragment, this activity finishes as well.
 */
package com.nt.app.ymm.fragment.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.R;
import com.nt.app.ymm.image.StorageType;
import com.nt.app.ymm.image.StorageUtil;
import com.nt.app.ymm.image.StringUtil;
import com.nt.app.ymm.image.picker.PickImageHelper;
import com.nt.app.ymm.image.picker.util.AttachmentStore;
import com.nt.app.ymm.image.picker.util.ImageUtil;
import com.nt.app.ymm.models.EventModel;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;

public class AuthDriverFragment extends BaseFragment {

    public static final String MIME_JPEG = "image/jpeg";
    public static final String JPG = ".jpg";
    private static final int PERMISSION_CODE = 100;

    private ImageView img1View,img2View,img3View;
    private EditText nameET,idET;


    /**
     * Scaled photos: head photo from text1, driver licence from text2, ID card from text3; each
     * stays null until its pick succeeds, and next() requires all three to exist on disk.
     */
    File headerFile,jszFile,idFile;
    /**
     * Set by chooseImg and read later by showPick and onActivityResult; a new tap overwrites both,
     * so only one pick can be pending. viewId 0 matches no resource id, so a result with no
     * recorded view is dropped.
     */
    boolean cropFlag = false;
    int viewId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUserEvent(EventModel eventModel) {
        // Fires when AuthCarFragment finishes after a successful upload or a skip, so this
        // filled-in step closes along with it.
        if (eventModel.fromClass == AuthCarFragment.class){
            getActivity().finish();
        }
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {
        initLoadImg(null);

        getToolbar().setTitle("司机身份认证");
        getToolbar().setBackButton(R.mipmap.icon_back);

        getToolbar().addRightText("跳过", ContextCompat.getColor(getContext(),R.color.blue), 14, new View.OnClickListener() {
            // Skip here only finishes the activity and posts no event, since no later step is open
            // yet.
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        img1View = (ImageView)view.findViewById(R.id.text1);
        img1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the head photo is cropped; the two document photos are taken as picked.
                chooseImg(true,view.getId());
            }
        });
        img2View = (ImageView)view.findViewById(R.id.text2);
        img2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseImg(false,view.getId());
            }
        });
        img3View = (ImageView)view.findViewById(R.id.text3);
        img3View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseImg(false,view.getId());
            }
        });

        nameET = (EditText)view.findViewById(R.id.text4);
        idET = (EditText)view.findViewById(R.id.text5);
    }

    private void chooseImg(boolean cropFlag, int viewId){
        this.cropFlag = cropFlag;
        this.viewId = viewId;
        // If a permission is missing, the pick resumes in onRequestPermissionsResult, which relies
        // on the cropFlag and viewId saved above.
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
            // showPick reads the fields saved by chooseImg, so the pick retried after the grant
            // targets the view first tapped, with its crop setting.
            if (grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                showPick();
            } else {
                Utils.showToast(getActivity(), "请先设置权限");
            }
        }
    }

    private String tempFile(){
        return StorageUtil.getWritePath(StringUtil.get32UUID() + JPG,
                StorageType.TYPE_TEMP);
    }

    private void showPick(){
        PickImageHelper.PickImageOption option = new PickImageHelper.PickImageOption();
        option.multiSelectMaxCount = 1;
        // Crop comes from the field rather than a parameter so the permission callback can also
        // call showPick.
        option.crop = cropFlag;
        option.cropOutputImageWidth = 720;
        option.cropOutputImageHeight = 720;
        option.outputPath = tempFile();
        PickImageHelper.pickImage(this, 100, option);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String file_path = data.getStringExtra("file_path");

            if (TextUtils.isEmpty(file_path)) {
                Toast.makeText(getActivity(), R.string.picker_image_error, Toast.LENGTH_LONG).show();
                return;
            }

            File file = ImageUtil.getScaledImageFileWithMD5(new File(file_path), MIME_JPEG);
            // When from_local is false the picker's original is deleted right after scaling, even
            // if scaling failed and file is null below.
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
            // The view id recorded by chooseImg selects the field and preview; with no match the
            // scaled file is stored in none of them.
            if (viewId == R.id.text1){
                headerFile = new File(path);
                Glide.with(getContext()).load(headerFile).into(img1View);
            }
            else if (viewId == R.id.text2){
                jszFile = new File(path);
                Glide.with(getContext()).load(jszFile).into(img2View);
            }
            else if (viewId == R.id.text3){
                idFile = new File(path);
                Glide.with(getContext()).load(idFile).into(img3View);
            }
        }
    }

    private void next(){
        // Order is name, ID number, head photo, ID photo, driver licence; the first failure toasts
        // and stops. Photo checks also need the file to still exist, not just a set field.
        if (TextUtils.isEmpty(nameET.getText().toString().trim())){
            Utils.showToast(getContext(), "真实姓名不能为空");
            return;
        }
        if (TextUtils.isEmpty(idET.getText().toString().trim())){
            Utils.showToast(getContext(), "身份证不能为空");
            return;
        }
        if (headerFile == null || !headerFile.exists()){
            Utils.showToast(getContext(), "头像不能为空");
            return;
        }
        if (idFile == null || !idFile.exists()){
            Utils.showToast(getContext(), "身份证不能为空");
            return;
        }
        if (jszFile == null || !jszFile.exists()){
            Utils.showToast(getContext(), "驾驶证不能为空");
            return;
        }

        // Keys name, idCardNo, header, sfz and jsz must match what AuthCarFragment.authPost reads
        // from its arguments; only paths travel, so the files must still exist when that upload
        // runs.
        Bundle bundle = new Bundle();
        bundle.putString("name", nameET.getText().toString().trim());
        bundle.putString("idCardNo", idET.getText().toString().trim());
        bundle.putString("header", headerFile.getAbsolutePath());
        bundle.putString("sfz", idFile.getAbsolutePath());
        bundle.putString("jsz", jszFile.getAbsolutePath());
        FragmentUtil.navigateToInNewActivity(getActivity(), AuthCarFragment.class, bundle);
    }


    @Override
    public int layoutId() {
        return R.layout.auth_driver;
    }
}
