/*
 * Handles a link whose data URI host carries a command and colon-separated arguments. A host
 * containing "copy" puts the text after the first colon on the clipboard. A host containing "call"
 * opens the dialer with a number, and one containing "savePhone" opens the contact insert screen
 * with a phone number and a name. The activity shows no layout. Each path ends with finish(),
 * either directly or once the CALL_PHONE (code 100) or WRITE_CONTACTS (code 101) permission result
 * arrives. The fields keep the arguments across that permission round trip.
 */
package com.nt.app.ymm.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.nt.app.uilib.activity.BaseActivity;
import com.nt.app.uilib.utils.Utils;

public class JsActivity extends BaseActivity {

    /**
     * Number read by tocall, kept so the dial can run after the permission callback.
     */
    private String cellPhone;
    /**
     * Phone and name for addContact, kept for the code 101 permission callback.
     */
    private String phone;
    private String name;

    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        String host = getIntent().getData().getHost();
        try {
            // Checks use contains in this order, so "copy" wins over the others. For example, host
            // "copy:abc" copies "abc".
            if(host.contains("copy")){
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", host.split(":")[1]);
                clipboard.setPrimaryClip(clip);
                Utils.showToast(this, "复制成功");
                finish();
            }else if(host.contains("call")){
                // The limit -1 keeps trailing empty parts: "call:" gives ["call", ""], so makeCall
                // shows its empty-number toast. Without -1 the array has one element, the index
                // throws, and the catch just finishes.
                makeCall(host.split(":", -1)[1]);
            }else if(host.contains("savePhone")){
                // For example, "savePhone:123:Ann" gives phone "123" and name "Ann". Missing parts
                // throw and fall into the catch, which finishes.
                savePhone(host.split(":")[1], host.split(":")[2]);
            }
        }catch (Exception e){
            // Any parsing or clipboard failure closes the activity silently.
            finish();
        }
    }

    private void makeCall(String phone){
        if(TextUtils.isEmpty(phone)) {
            Utils.showToast(this, "号码为空!");
            return;
        }
        cellPhone = phone == null?"":phone;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            //没有权限，申请权限
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                // On API 23+ the dial continues in onRequestPermissionsResult with request code
                // 100.
                this.requestPermissions(new String[]{Manifest.permission.CALL_PHONE},100);
            }else {
                //小于API23版本，无需申请权限，直接拨号
                tocall();
            }
        } else {
            tocall();
        }
    }

    @SuppressLint("MissingPermission")
    private void tocall(){
        // ACTION_DIAL only pre-fills the dialer; the user still places the call.
        Intent intent =new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:"+ cellPhone);
        intent.setData(data);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                tocall();
            }else{
                Utils.showToast(this, "请先设置权限");
                // ACTION_DIAL needs no permission, so the dialer still opens.
                tocall();
            }

        }else if(requestCode == 101){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addContact(phone, name);
            }else{
                Utils.showToast(this, "请先设置权限");
                finish();
            }
        }
    }

    private void savePhone(String phone, String name){
        this.phone = phone;
        this.name = name;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                // The result arrives in onRequestPermissionsResult with code 101, which reads the
                // phone and name fields set above.
                this.requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS},101);
            }else {
                addContact(phone, name);
            }
        }else{
            addContact(phone, name);
        }
    }

    /**
     * Opens the system contact editor pre-filled with name and phone. The toast shows as soon as
     * the editor is started.
     */
    public void addContact(String phone, String name) {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        Intent intent = new Intent(Intent.ACTION_INSERT, uri);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        startActivity(intent);
        Utils.showToast(this, "保存成功");
        finish();
    }
}
