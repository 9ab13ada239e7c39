/*
 * Robolectric tests of the goods publish page and of the publish pager's account-type gates. One
 * test publishes without photos from MainActivity's button, reads the record back, and finds it in
 * the HadPublicFragment list. Two tests drive the photo strip through PickImageActivity, answering
 * its camera and gallery intents with files written by ImageIO. The picker and request fields
 * carry state from openPicker to answer, so each answer must follow the openPicker whose result it
 * delivers. Another test checks that a tab switch hides the keyboard after the pager is recreated,
 * and the last checks that each account type is turned away from the other's page.
 */
package com.nt.app.ymm.fragment.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.MainActivity;
import com.nt.app.ymm.adapter.ImageUploadAdapter;
import com.nt.app.ymm.fragment.main.PublicFragment;
import com.nt.app.ymm.fragment.window.AreaRelationWindow;
import com.nt.app.ymm.fragment.window.GoosTypeWindow;
import com.nt.app.ymm.image.picker.PickImageActivity;
import com.nt.app.ymm.image.picker.PickImageHelper;
import com.nt.app.ymm.models.PersonModel;
import com.nt.app.ymm.tools.AppFileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Publish goods with the load date and the picker's photos; the publish pages' type gates. */
public class PublicGoodsFragmentTest extends PublishCase {

    /**
     * Both areas go down to district level. startName is later expected as city plus district,
     * 杭州市西湖区, without the province.
     */
    private static void fillRoute(ContainerActivity host, View v) {
        choose(host, v.findViewById(R.id.title), AreaRelationWindow.class, PublicGoodsFragment.class,
                area("330000", "浙江省", "330100", "杭州市", "330106", "西湖区"));
        choose(host, v.findViewById(R.id.title1), AreaRelationWindow.class, PublicGoodsFragment.class,
                area("320000", "江苏省", "320100", "南京市", "320102", "玄武区"));
    }

    @Test
    public void publishesGoodsWithoutPhotosAndListsThem() throws Exception {
        PersonModel me = login(OWNER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The publish screen is reached from MainActivity's button2 here, not opened directly as
        // in the other tests.
        main.findViewById(R.id.button2).performClick();
        ContainerActivity host = follow(main);
        PublicGoodsFragment goods = page(host, PublicGoodsFragment.class);
        View v = goods.getView();
        fillRoute(host, v);
        choose(host, v.findViewById(R.id.type), GoosTypeWindow.class, PublicGoodsFragment.class, item("2", "重货"));
        // Three days ahead of today. The returned text must equal the record's loadDate and also
        // appear in the list row.
        String day = pickDate(v.findViewById(R.id.time), 3);
        type(v, R.id.name, "钢材");
        type(v, R.id.text5, "12");
        type(v, R.id.text7, "4200");
        // Only the type, date, start and price are read back from the record. The name and the
        // value typed into text5 are filled but not compared.
        v.findViewById(R.id.button1).performClick();
        waitFor(finishing(host));
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        JsonObject record = newest(true, me.getId());
        assertEquals(day, record.get("loadDate").getAsString());
        assertEquals("重货", record.get("typeName").getAsString());
        assertEquals("杭州市西湖区", record.get("startName").getAsString());
        assertEquals("4200", record.get("price").getAsString());
        // No photo was added, so imgList is present but empty.
        assertEquals(0, record.getAsJsonArray("imgList").size());

        ContainerActivity had = open(HadPublicFragment.class, null);
        final ListView list = (ListView) had.findViewById(R.id.can_content_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        // Row 0 is built by the list's adapter. Its text must hold the load date followed by 装,
        // and the type name. The full text goes into the failure message.
        String row = texts(list.getAdapter().getView(0, null, list));
        assertTrue(row, row.contains(day + "装") && row.contains("重货"));
    }

    /**
     * Both fields are set by openPicker and read by answer. picker is the picker activity, and
     * request is the intent the host used to start it.
     */
    private PickImageActivity picker;
    private Intent request;

    /** Taps the add photo cell, builds the picker it started, chooses the menu item; returns what the picker started. */
    private Intent openPicker(ContainerActivity host, RecyclerView grid, int menuItem) {
        // Cell 0 is the add cell and photos follow it, so every item count in these tests includes
        // it.
        cell(grid, 0).performClick();
        request = shadowOf(host).getNextStartedActivityForResult().intent;
        picker = Robolectric.buildActivity(PickImageActivity.class, request).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, menuItem, 0);
        return shadowOf(picker).getNextStartedActivityForResult().intent;
    }

    /** The photo strip's cell at the position, once the strip has laid out its changes. */
    private static View cell(RecyclerView grid, int position) {
        // Idling the main looper lets pending adapter changes lay out.
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private void answer(ContainerActivity host, Intent asked, Intent reply) {
        // The reply reaches the picker first. The picker's own result is then delivered to the
        // host under the original request, so the host sees the same two-step return as on a
        // device.
        shadowOf(picker).receiveResult(asked, Activity.RESULT_OK, reply);
        shadowOf(host).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** An album of real pictures, each a different size so that their scaled copies differ. */
    private static Intent album(int count) throws Exception {
        // The first file creates the ClipData, and each later file is added as an item. For count
        // 2 the files are 20x20 and 21x20 PNGs.
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            File f = File.createTempFile("album", ".png");
            ImageIO.write(new BufferedImage(20 + i, 20, BufferedImage.TYPE_INT_RGB), "png", f);
            if (clip == null) clip = ClipData.newRawUri("photos", Uri.fromFile(f));
            else clip.addItem(new ClipData.Item(Uri.fromFile(f)));
        }
        Intent reply = new Intent();
        reply.setClipData(clip);
        return reply;
    }

    private static RecyclerView photoPage(ContainerActivity host) throws Exception {
        clearFileProviderCache();
        // Camera and storage permissions are granted up front, so the picker's flow runs without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (RecyclerView) page(host, PublicGoodsFragment.class).getView().findViewById(R.id.mRootView);
    }

    @Test
    public void uploadsAlbumAndCameraPhotosAsMultipart() throws Exception {
        PersonModel me = login(OWNER);
        ContainerActivity host = open(PublicFragment.class, null);
        RecyclerView grid = photoPage(host);
        // Gallery is asked with multiple selection allowed, and two pictures are returned.
        Intent gallery = openPicker(host, grid, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        answer(host, gallery, album(2));

        Intent camera = openPicker(host, grid, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's output path comes from the option extra that the host put in its request.
        // The test writes a 40x30 JPEG there as the captured shot.
        File shot = new File(((PickImageHelper.PickImageOption) request.getSerializableExtra("option")).outputPath);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        // A null reply is enough here, because the shot is read from the file and not from the
        // intent.
        answer(host, camera, null);

        ImageUploadAdapter photos = (ImageUploadAdapter) grid.getAdapter();
        // Two album photos plus the shot, plus the add cell, make 4 items. The shot's file is
        // gone, and each photo's path lies under the app's base path.
        assertEquals(4, photos.getItemCount());
        assertFalse(shot.exists());
        for (int i = 1; i < 4; i++)
            assertTrue(photos.getItem(i).getImageurl().startsWith(AppFileUtil.getBasePath().getPath()));

        View v = page(host, PublicGoodsFragment.class).getView();
        fillRoute(host, v);
        pickDate(v.findViewById(R.id.time), 0);
        v.findViewById(R.id.button1).performClick();
        waitFor(finishing(host));
        // The three photos go up with the record.
        assertEquals(3, newest(true, me.getId()).getAsJsonArray("imgList").size());
    }

    @Test
    public void photoStripKeepsItsLimitsAndSkipsFailedShots() throws Exception {
        login(OWNER);
        ContainerActivity host = open(PublicFragment.class, null);
        RecyclerView grid = photoPage(host);
        // The camera is answered but no file was written, so the failure toast shows and only the
        // add cell remains.
        answer(host, openPicker(host, grid, 0), null);
        assertEquals("图片获取失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid.getAdapter().getItemCount());

        // Seven pictures are offered but only five are kept, so the count is 6: five photos and
        // the add cell.
        answer(host, openPicker(host, grid, 1), album(7));
        assertEquals(6, grid.getAdapter().getItemCount());
        // Queued starts are cleared so that the null check below sees only what this tap started.
        // A full strip shows the limit toast and opens nothing.
        shadowOf(host).clearNextStartedActivities();
        cell(grid, 0).performClick();
        assertEquals("最多5张", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        // A long press on cell 2 asks to delete that photo. Confirming and idling the looper
        // removes it, leaving 4 photos and the add cell.
        cell(grid, 2).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, grid.getAdapter().getItemCount());
        // With one slot free, the gallery is asked for a single picture.
        Intent single = openPicker(host, grid, 1);
        assertFalse(single.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // A single pick arrives through setData, not ClipData, and fills the fifth slot.
        answer(host, single, new Intent().setData(album(1).getClipData().getItemAt(0).getUri()));
        assertEquals(6, grid.getAdapter().getItemCount());
    }

    @Test
    public void recreatedPagerStillHidesTheShownGoodsPageKeyboard() throws Exception {
        login(OWNER);
        // The pager and its pages are rebuilt by recreate before the host is read.
        ContainerActivity host = hosting(PublicFragment.class, null).recreate().get();
        InputMethodManager keyboard = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(page(host, PublicGoodsFragment.class).getView().findViewById(R.id.name), 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // tab4 switches pages. The keyboard opened for the goods page's name field must close.
        host.findViewById(R.id.tab4).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void publishPagesTurnAwayTheOtherAccountType() throws Exception {
        login(DRIVER);
        ContainerActivity host = open(PublicFragment.class, null);
        ViewPager pager = (ViewPager) host.findViewById(R.id.viewpager);
        // A driver's pager opens on page 1. Tapping tab3 shows the refusal dialog, and after
        // confirming, the pager stays put.
        assertEquals(1, pager.getCurrentItem());
        host.findViewById(R.id.tab3).performClick();
        confirm("您不是货主，不支持发布货源!");
        assertEquals(1, pager.getCurrentItem());

        login(OWNER);
        host = open(PublicFragment.class, null);
        pager = (ViewPager) host.findViewById(R.id.viewpager);
        // An owner's pager opens on page 0, and tab4 is refused in the same way.
        assertEquals(0, pager.getCurrentItem());
        host.findViewById(R.id.tab4).performClick();
        confirm("您不是车主，不支持发布车源!");
        assertEquals(0, pager.getCurrentItem());
    }

    private static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is looked for in the text of the whole dialog window. Idling after the click
        // lets the button's handler run before the pager is checked.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
