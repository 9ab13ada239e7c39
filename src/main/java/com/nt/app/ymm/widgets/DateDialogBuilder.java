package com.nt.app.ymm.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.R;

import java.util.Calendar;

/**
 * Shows a date picker as soon as it is built: a day picker for TYPE_YMD, a year picker for TYPE_Y.
 * It starts at the given text when that parses (Utils.dateFormat / Utils.YEARFORMAT), else today,
 * and hands the chosen date to onSure.
 */
public class DateDialogBuilder {
    /** How many years back the year picker reaches. */
    private static final int YEARS = 50;

    public DateDialogBuilder(Context context, String current, DateType type, final OnSureLisener listener) {
        final Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime((type == DateType.TYPE_Y ? Utils.YEARFORMAT : Utils.dateFormat).parse(current));
        } catch (Exception e) {
            // empty or unparsable text: start at today
        }
        if (type == DateType.TYPE_Y) {
            final NumberPicker picker = new NumberPicker(context);
            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            picker.setMinValue(thisYear - YEARS);
            picker.setMaxValue(thisYear);
            picker.setWrapSelectorWheel(false);
            picker.setValue(calendar.get(Calendar.YEAR));
            new AppDialogBuilder(context).setView(picker)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            calendar.set(Calendar.YEAR, picker.getValue());
                            listener.onSure(calendar.getTime());
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).create().show();
        } else {
            new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    calendar.set(year, month, dayOfMonth);
                    listener.onSure(calendar.getTime());
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    }
}
