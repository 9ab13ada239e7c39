/*
 * Verifies a driver account through two screens. The driver step collects a name, an ID number and
 * three photos, then starts the vehicle step. The vehicle step collects a car photo, type, brand,
 * year and the car's details and, when submitted, closes both screens. Photos go through
 * ScreenCase.pick and list choices through a pop-up screen. The server state is then read back to
 * check that the account is verified and that each photo was uploaded as the scaled copy of its
 * own image. Further tests cover the empty car form, interrupted permission requests and the skip
 * button.
 */
package com.nt.app.ymm.fragment.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.uilib.activity.PopupActivity;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.ScreenCase;
import com.nt.app.ymm.image.picker.util.ImageUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** Driver verification in two steps; the car photo picked through the host activity arrives once. */
public class AuthDriverFragmentTest extends ScreenCase {

    /** Two images of other sizes than the placeholder, so that each upload tells which photo it is. */
    private static final String ID_CARD = "src/main/res/mipmap-xhdpi/ic_launcher.png", LICENCE = "src/main/res/mipmap-xhdpi/image_upload.png";

    /** The photo box that stands right under the label, as the user sees it. */
    private static View under(View root, String label) {
        // The label must be present, since text returns null otherwise and the parent lookup then
        // fails. The box is the sibling right after the label in the same parent.
        View text = text(root, label);
        ViewGroup box = (ViewGroup) text.getParent();
        return box.getChildAt(box.indexOfChild(text) + 1);
    }

    /** The name of the scaled copy that the screen uploads for that image. */
    private static String scaled(String image) {
        // Gives the name of the file the screen produces for the image, so an uploaded path can be
        // matched by its ending.
        return ImageUtil.getScaledImageFileWithMD5(new File(image), AuthDriverFragment.MIME_JPEG).getName();
    }

    private static void chooseIn(ContainerActivity host, View field, String label) throws Exception {
        // The field's tap opens a pop-up screen holding the list to choose from.
        field.performClick();
        PopupActivity popup = follow(host);
        choose((ListView) popup.findViewById(R.id.can_content_view), label);
    }

    @Test
    public void driverAndVehicleStepsVerifyTheAccount() throws Exception {
        login(DRIVER_UNVERIFIED);
        grantPhotos();
        final ContainerActivity driverHost = open(AuthDriverFragment.class, null);
        View driver = fragment(driverHost).getView();
        ((EditText) driver.findViewById(R.id.text4)).setText("李四");
        ((EditText) driver.findViewById(R.id.text5)).setText("330106199001010022");
        // The first slot takes the default image, and the ID-card slot then gets ID_CARD through
        // the camera.
        pick(driverHost, driver.findViewById(R.id.text1), ALBUM);
        pick(driverHost, under(driver, "身份证照片"), CAMERA, ID_CARD);
        // With the licence photo still missing, the step refuses with a toast instead of going on.
        driver.findViewById(R.id.button1).performClick();
        assertEquals("驾驶证不能为空", ShadowToast.getTextOfLatestToast());
        pick(driverHost, under(driver, "驾驶证照片"), ALBUM, LICENCE);
        driver.findViewById(R.id.button1).performClick();

        // Submitting the completed step starts the vehicle step, whose arguments carry the name
        // and ID number typed here.
        final ContainerActivity carHost = follow(driverHost);
        AuthCarFragment car = fragment(carHost);
        Bundle extras = car.getArguments();
        assertEquals("李四", extras.getString("name"));
        assertEquals("330106199001010022", extras.getString("idCardNo"));
        View root = car.getView();
        pick(carHost, root.findViewById(R.id.text1), ALBUM);
        chooseIn(carHost, input(root, "车型"), "高栏车");
        chooseIn(carHost, input(root, "车辆品牌"), "东风");
        input(root, "出厂年份").performClick();
        AlertDialog years = (AlertDialog) ShadowDialog.getLatestDialog();
        // The year dialog holds a NumberPicker. After setting 2019 and pressing OK, the field
        // shows 2019 only asynchronously, hence the wait.
        first(years.getWindow().getDecorView(), NumberPicker.class).setValue(2019);
        years.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final TextView year = input(root, "出厂年份");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2019".equals(year.getText().toString());
            }
        });
        input(root, "车牌号").setText("浙B54321");
        input(root, "车长(米)").setText("6.8");
        input(root, "载重(吨)").setText("8");
        input(root, "日常停靠地").setText("宁波市鄞州区");
        root.findViewById(R.id.button1).performClick();
        // Submitting the vehicle step must end with both steps finishing.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return carHost.isFinishing() && driverHost.isFinishing();
            }
        });

        // The server now reports Auth as 1 for the account, and the vehicle fields are stored as
        // typed or chosen.
        assertEquals("1", call("transport/api/getUserInfo", params("uid", MyApp.getInstance().getAccount().getId()))
                .getAsJsonObject("data").get("Auth").getAsString());
        JsonObject checked = call("transport/api/leadTheWay/checkUser", params("phone", DRIVER_UNVERIFIED)).getAsJsonObject("data");
        assertEquals("浙B54321", checked.get("carNo").getAsString());
        assertEquals("高栏车", checked.get("typeName").getAsString());
        assertEquals("宁波市鄞州区", checked.get("portArea").getAsString());
        // The two images differ, so their scaled names differ too; these checks thus show that
        // each photo landed in its own field.
        assertTrue(server.photo(DRIVER_UNVERIFIED, "idCardImg").endsWith(scaled(ID_CARD)));
        assertTrue(server.photo(DRIVER_UNVERIFIED, "driveLicenseImg").endsWith(scaled(LICENCE)));
    }

    @Test
    public void carPhotoFromTheHostActivityArrivesOnce() throws Exception {
        login(DRIVER_UNVERIFIED);
        grantPhotos();
        // An empty Bundle opens the vehicle step on its own, without the driver step's arguments.
        ContainerActivity host = open(AuthCarFragment.class, new Bundle());
        View root = fragment(host).getView();
        root.findViewById(R.id.button1).performClick();
        assertEquals("行驶证不能为空", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts lets the check after the pick show that the pick itself raised none.
        ShadowToast.reset();
        pick(host, root.findViewById(R.id.text1), CAMERA);
        assertNull(ShadowToast.getTextOfLatestToast());
        // With the photo present, the next refusal is about the plate number, so the photo was
        // accepted.
        root.findViewById(R.id.button1).performClick();
        assertEquals("车牌号不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interruptedPhotoPermissionRequestsLeaveBothStepsOpen() throws Exception {
        login(DRIVER_UNVERIFIED);
        ContainerActivity driverHost = open(AuthDriverFragment.class, null);
        fragment(driverHost).getView().findViewById(R.id.text1).performClick();
        // Interrupting the permission request on each step toasts a request to set permissions and
        // closes neither screen.
        interrupt(driverHost);
        ContainerActivity carHost = open(AuthCarFragment.class, new Bundle());
        fragment(carHost).getView().findViewById(R.id.text1).performClick();
        interrupt(carHost);
        assertEquals("请先设置权限", ShadowToast.getTextOfLatestToast());
        assertFalse(driverHost.isFinishing() || carHost.isFinishing());
    }

    @Test
    public void skipOnTheVehicleStepClosesBothSteps() throws Exception {
        login(DRIVER_UNVERIFIED);
        ContainerActivity driverHost = open(AuthDriverFragment.class, null);
        ContainerActivity carHost = open(AuthCarFragment.class, new Bundle());
        // 跳过 on the vehicle step also finishes the driver step opened before it.
        text(carHost.getWindow().getDecorView(), "跳过").performClick();
        assertTrue(carHost.isFinishing());
        assertTrue(driverHost.isFinishing());
    }
}
