/*
 * Opens the goods-type, vehicle-type and brand windows with WindowCase.pop and checks their rows
 * exactly. choose then taps one row and takes the single reply. It checks the sender, the receiver
 * and that the host closes, and returns the chosen item so each test can check its id and title.
 */
package com.nt.app.ymm.fragment.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.nt.app.uilib.activity.PopupActivity;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.auth.AuthCarFragment;
import com.nt.app.ymm.fragment.detail.PublicCarFragment;
import com.nt.app.ymm.fragment.main.Tab1Fragment;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.EventModel;

import org.junit.Test;

/** The goods-type, vehicle-type and brand windows list the server's names and hand the choice back. */
public class ListWindowsTest extends WindowCase {

    /**
     * The host must not be finishing before the tap, so closing is caused by the choice itself.
     * After the tap, replies is cleared so a second window in the same test starts with none.
     */
    private ChooseItem choose(PopupActivity host, String shown, String row, Class<?> window, Class<?> opener)
            throws Exception {
        ListView list = host.findViewById(R.id.can_content_view);
        waitForRows(list, shown);
        assertEquals(shown, rows(list));
        assertFalse(host.isFinishing());
        tap(list, row);
        EventModel reply = reply();
        replies.clear();
        assertEquals(window, reply.fromClass);
        assertEquals(opener, reply.toClass);
        assertTrue(host.isFinishing());
        return (ChooseItem) reply.bundle.getSerializable("model");
    }

    @Test
    public void goodsTypeWindowLeadsWithAnAllRow() throws Exception {
        String shown = "全部 | 普货 | 重货 | 泡货 | 设备 | 建材 | 食品 | ";
        PopupActivity host = pop(GoosTypeWindow.class, args("model", 4, "toclass", Tab1Fragment.class.getName()));
        ChooseItem item = choose(host, shown, "泡货", GoosTypeWindow.class, Tab1Fragment.class);
        // The id does not follow the row position: 泡货 is the fourth row and has id "3", while 冷藏车,
        // also the fourth row in its window, has id "4". The 全部 row's id is empty.
        assertEquals("3", item.getId());
        assertEquals("泡货", item.getTitle());

        host = pop(GoosTypeWindow.class, args("model", 4, "toclass", Tab1Fragment.class.getName()));
        assertEquals("", choose(host, shown, "全部", GoosTypeWindow.class, Tab1Fragment.class).getId());
    }

    @Test
    public void vehicleTypeWindowWithoutSearchHasNoAllRow() throws Exception {
        // With search false, the vehicle-type list starts at 平板车 and has no 全部 row.
        PopupActivity host = pop(VehicleTypeWindow.class,
                args("search", false, "toclass", PublicCarFragment.class.getName()));
        ChooseItem item = choose(host, "平板车 | 高栏车 | 厢式车 | 冷藏车 | 危险品车 | ", "冷藏车",
                VehicleTypeWindow.class, PublicCarFragment.class);
        assertEquals("4", item.getId());
    }

    @Test
    public void typeWindowsOpenedWithoutArgumentsStillHandBackTheChoice() throws Exception {
        // With null arguments, both type windows still show the 全部 row and reply with a null
        // receiver. The vehicle-type window differs from its search-false form only by that
        // leading row.
        assertEquals("3", choose(pop(GoosTypeWindow.class, null), "全部 | 普货 | 重货 | 泡货 | 设备 | 建材 | 食品 | ",
                "泡货", GoosTypeWindow.class, null).getId());
        assertEquals("4", choose(pop(VehicleTypeWindow.class, null), "全部 | 平板车 | 高栏车 | 厢式车 | 冷藏车 | 危险品车 | ",
                "冷藏车", VehicleTypeWindow.class, null).getId());
    }

    @Test
    public void brandWindowHandsBackTheBrand() throws Exception {
        PopupActivity host = pop(BrandWindow.class, args("toclass", AuthCarFragment.class.getName()));
        // The brand list has no 全部 row; 东风 is the second row and has id "2".
        ChooseItem item = choose(host, "解放 | 东风 | 重汽 | 陕汽 | 福田 | ", "东风",
                BrandWindow.class, AuthCarFragment.class);
        assertEquals("2", item.getId());
        assertEquals("东风", item.getTitle());
    }
}
