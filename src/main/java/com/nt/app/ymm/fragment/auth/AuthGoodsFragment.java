/*
 * Collects a cargo owner's identity details and three photos, checks them, and uploads everything
 * as one multipart form. Tapping an image view records which view was tapped and whether to crop,
 * checks camera and storage permissions, then opens the image picker. onActivityResult scales the
 * picked image and stores it in the File field that matches the recorded view id. The area line is
 * filled by an EventBus event from AreaRelationWindow, and the AreaModel is kept in the view's
 * tag. When the server answers with code 100, the activity closes and an event naming this class
 * is posted.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.window.AreaRelationWindow;
import com.nt.app.ymm.image.StorageType;
import com.nt.app.ymm.image.StorageUtil;
import com.nt.app.ymm.image.StringUtil;
import com.nt.app.ymm.image.picker.PickImageHelper;
import com.nt.app.ymm.image.picker.util.AttachmentStore;
import com.nt.app.ymm.image.picker.util.ImageUtil;
import com.nt.app.ymm.models.AreaModel;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.tools.Constant;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class AuthGoodsFragment extends BaseFragment {
    private EditText nameET, idET, companyET, addrET;
    private TextView areaTV;
    private ImageView img1View, img2View, img3View;
    /**
     * Each file stays null until an image is picked for its view: headerFile comes from text1,
     * idFile from text2 and zzFile from text3. authPost refuses to submit unless all three exist
     * on disk.
     */
    File zzFile, headerFile, idFile;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy means onUserEvent only receives events
        // while the fragment exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int layoutId() {
        return R.layout.auth_goods;
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUserEvent(EventModel event) {
        // Only events from the area window are handled, and the bundle must carry an AreaModel
        // under "model". Storing it as the tag is what authPost checks for null and later reads
        // areaCId from.
        if (event.fromClass == AreaRelationWindow.class) {
            AreaModel model = (AreaModel) event.bundle.getSerializable("model");
            areaTV.setTag(model);
            areaTV.setText(model.allName());
        }
    }

    @Override
    public void initView(View v, LayoutInflater inflater) {
        getToolbar().setTitle("货主身份认证");
        getToolbar().setBackButton(R.mipmap.icon_back);
        getToolbar().addRightText("跳过", ContextCompat.getColor(getContext(), R.color.blue), 14,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().finish();
                    }
                });
        initLoadImg(null);
        nameET = (EditText) v.findViewById(R.id.text4);
        idET = (EditText) v.findViewById(R.id.text5);
        companyET = (EditText) v.findViewById(R.id.title);
        areaTV = (TextView) v.findViewById(R.id.title1);
        areaTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The window opens with an empty bundle, and the chosen area comes back through
                // onUserEvent, not as a return value.
                FragmentUtil.popUpWindow(getActivity(), AreaRelationWindow.class, bundle);
            }
        });
        addrET = (EditText) v.findViewById(R.id.title3);
        final View button1View = v.findViewById(R.id.button1);
        button1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authPost(button1View);
            }
        });
        img1View = (ImageView) v.findViewById(R.id.text1);
        img1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this first image, the head photo, asks for cropping, so showPick crops it
                // to 720x720; the other two images are taken uncropped.
                chooseImg(true, view.getId());
            }
        });
        img2View = (ImageView) v.findViewById(R.id.text2);
        img2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseImg(false, view.getId());
            }
        });

        img3View = (ImageView) v.findViewById(R.id.text3);
        img3View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseImg(false, view.getId());
            }
        });
        //解决第一次弹出键盘问题
        final Handler handler = new Handler();
        // After 100 ms, focus moves to an image view so that the first EditText does not hold
        // focus, and the soft keyboard is hidden.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                img1View.requestFocus();
                hideSoftInput(nameET);
            }
        }, 100L);
    }

    /**
     * Checks run in a fixed order, and the first empty field or missing file shows its toast and
     * stops. The selected state of the button guards against double submits: it is set before the
     * request and cleared in both callbacks.
     */
    private void authPost(final View v) {
        if (TextUtils.isEmpty(nameET.getText().toString().trim())) {
            Utils.showToast(getContext(), "真实姓名不能为空");
            return;
        }
        if (TextUtils.isEmpty(idET.getText().toString().trim())) {
            Utils.showToast(getContext(), "身份证不能为空");
            return;
        }
        if (TextUtils.isEmpty(companyET.getText().toString().trim())) {
            Utils.showToast(getContext(), "公司名称不能为空");
            return;
        }
        if (areaTV.getTag() == null) {
            Utils.showToast(getContext(), "公司地址不能为空");
            return;
        }
        if (TextUtils.isEmpty(addrET.getText().toString().trim())) {
            Utils.showToast(getContext(), "公司详细地址不能为空");
            return;
        }
        if (headerFile == null || !headerFile.exists()) {
            Utils.showToast(getContext(), "头像不能为空");
            return;
        }
        if (idFile == null || !idFile.exists()) {
            Utils.showToast(getContext(), "身份证不能为空");
            return;
        }
        if (zzFile == null || !zzFile.exists()) {
            Utils.showToast(getContext(), "公司执照/名片/运单/门头广告牌不能为空");
            return;
        }

        // A second tap while an upload is running finds the button already selected and does
        // nothing.
        if (v.isSelected()) return;
        v.setSelected(true);
        showLoadImg();
        //上传到后台
        Map<String, String> param = Constant.makeParam();
        param.put("name", nameET.getText().toString().trim());
        param.put("idCardNo", idET.getText().toString().trim());
        param.put("comName", companyET.getText().toString().trim());
        param.put("comAddr", addrET.getText().toString().trim());
        // The server gets the area's areaCId taken from the tag, not the text shown in areaTV.
        param.put("comAreaID", ((AreaModel) areaTV.getTag()).areaCId);
        PostFormBuilder builder = OkHttpUtils.post()
                .url(Constant.ownerUpload)
                .params(param)
                .addFile("headImg", headerFile.getName(), headerFile)
                .addFile("idCardImg", idFile.getName(), idFile);
        // This adds the licence, card or sign photo under the form name blImg.
        if (zzFile != null && zzFile.exists())
            builder.addFile("blImg", zzFile.getName(), zzFile);

        builder.build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                dismissLoadImg();
                v.setSelected(false);
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onResponse(String response, int id) {
                dismissLoadImg();
                v.setSelected(false);
                try {
                    JSONObject json = new JSONObject(response);
                    // Success is only a "code" of exactly 100. Any other code shows the server's
                    // "msg", and unparsable JSON or missing keys fall to the catch block.
                    boolean isOk = 100 == json.getInt("code");
                    if (isOk){
                        Utils.showToast(getContext(), "申请成功");
                        // The fragment may already be detached when the response arrives, so the
                        // activity is only finished when it is still attached. The event is posted
                        // afterwards so that other subscribers learn that the submission
                        // succeeded.
                        if (getActivity() != null)
                            getActivity().finish();
                        EventModel event = new EventModel();
                        event.fromClass = AuthGoodsFragment.class;
                        EventBus.getDefault().post(event);
                    }else
                        Utils.showToast(getContext(), json.getString("msg"));
                } catch (Exception e) {
                    Utils.showToast(getContext(), R.string.server_err);
                }
            }
        });
    }

    /**
     * These fields keep the tap's choice across the asynchronous permission request and picker.
     * viewId later decides which File field receives the image.
     */
    boolean cropFlag = false;
    int viewId = 0;

    private void chooseImg(boolean crop, int id) {
        cropFlag = crop;
        viewId = id;
        int cameraPerssion = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        int sdPerssion = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePerssion = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If any one of the three permissions is missing, all three are requested again with code
        // 100. The answer arrives in onRequestPermissionsResult, which calls showPick only when
        // every one was granted.
        if (cameraPerssion != PackageManager.PERMISSION_GRANTED || sdPerssion != PackageManager.PERMISSION_GRANTED || writePerssion != PackageManager.PERMISSION_GRANTED) {
            String perssion[] = {Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            requestPermissions(perssion, 100);
        } else
            showPick();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // An empty result array from a cancelled dialog, or any denial, fails this test and
            // shows the settings toast.
            if (grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)
                showPick();
            else
                Utils.showToast(getActivity(), "请先设置权限");
        }
    }

    private String tempFile() {

        // Each pick gets a fresh .jpg path under temp storage, named by StringUtil.get32UUID, so
        // earlier picks are not overwritten.
        return StorageUtil.getWritePath(StringUtil.get32UUID() + ".jpg", StorageType.TYPE_TEMP);
    }

    public static final String MIME_JPEG = "image/jpeg";

    /**
     * The picker allows one image, crops only when cropFlag is set, and writes to a new temp path.
     * Request code 100 is also used for permissions, but those results arrive through a different
     * callback.
     */
    private void showPick() {
        PickImageHelper.PickImageOption option = new PickImageHelper.PickImageOption();
        option.multiSelectMaxCount = 1;
        option.crop = cropFlag;
        option.cropOutputImageWidth = 720;
        option.cropOutputImageHeight = 720;
        option.outputPath = tempFile();
        PickImageHelper.pickImage(this, 100, option);
    }


    /**
     * requestCode is not checked, so any OK result is treated as a picked image. The picker must
     * put the path under "file_path"; if it is missing, an error toast is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return;
        String file = data.getStringExtra("file_path");
        if (TextUtils.isEmpty(file)) {
            Toast.makeText(getActivity(), R.string.picker_image_error, Toast.LENGTH_LONG).show();
            return;
        }
        // A scaled JPEG copy is used from here on. A camera shot, where "from_local" is false, is
        // deleted once copied, and a missing flag counts as local, so nothing is deleted.
        File result = ImageUtil.getScaledImageFileWithMD5(new File(file), MIME_JPEG);
        boolean fromCamera = !data.getExtras().getBoolean("from_local", true);
        if (fromCamera) {
            AttachmentStore.delete(file);
        }

        if (result == null) {
            Toast.makeText(getActivity(), R.string.picker_image_error, Toast.LENGTH_LONG).show();
            return;
        } else {
            ImageUtil.makeThumbnail(getActivity(), result);
        }
        String path = result.getAbsolutePath();

        // The view id recorded in chooseImg picks the slot. An id matching none of the three views
        // leaves every field unchanged.
        if (viewId == R.id.text1){
            headerFile = new File(path);
            Glide.with(getContext()).load(headerFile).into(img1View);
        }
        else if (viewId == R.id.text2) {
            idFile = new File(path);
            Glide.with(getContext()).load(idFile).into(img2View);
        }
        else if (viewId == R.id.text3) {
            zzFile = new File(path);
            Glide.with(getContext()).load(zzFile).into(img3View);
        }
    }
}
