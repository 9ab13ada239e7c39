/*
 * Opens Tab2 as the owner, filters the vehicle list through the header's type window, and checks
 * that a row's driver link opens the driver page for that row's record.
 */
package com.nt.app.ymm.fragment.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.MainActivity;
import com.nt.app.ymm.fragment.detail.DriverFragment;
import com.nt.app.ymm.models.CarRes;

import org.junit.Test;

/** Tab2's vehicle list, filtered through the vehicle-type window; a row's driver opens the driver page. */
public class Tab2FragmentTest extends MainCase {

    @Test
    public void vehicleTypeWindowFiltersListAndDriverOpensDriverPage() throws Exception {
        MainActivity main = main(OWNER);
        ListView list = rows(list(tab(main, Tab2Fragment.class)), 10);
        TextView type = seg(header(list), 2);
        type.performClick();
        // Row 3 of the vehicle-type window is 厢式车: 全部 sits at 0, then 平板车, 高栏车, 厢式车. The list then
        // shrinks to four rows, each of that type.
        choose(main, 3);
        assertEquals("厢式车", type.getText().toString());
        rows(list, 4);
        for (int i = 0; i < 4; i++) assertEquals("厢式车", ((CarRes) item(list, i)).getTypeName());

        // The driver page gets the same record id as the row it was opened from.
        row(list, 0).findViewById(R.id.text2).performClick();
        Intent driver = next(main);
        assertEquals(DriverFragment.class.getName(), fragmentOf(driver));
        assertEquals(((CarRes) item(list, 0)).getRecordId(), ((CarRes) model(driver)).getRecordId());
    }
}
