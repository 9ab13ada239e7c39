package com.nt.app.uilib.utils;

import android.content.Context;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Utils {

    /** Dates the user picks and the server keeps; year first, so the texts sort as the dates. */
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static DateFormat YEARFORMAT = new SimpleDateFormat("yyyy");

    /** A null context (a reply after the screen is gone) shows nothing. */
    public static void showToast(Context context, String msg) {
        if (context != null)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        if (context != null)
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static int convertDIP2PX(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The day of a server date ("2018-05-01 12:00:00" shows as "2018-05-01"); "" for none. */
    public static String showDate(String date) {
        if (date == null || date.isEmpty())
            return "";
        try {
            return dateFormat.format(dateFormat.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
