/*
 * Static helpers for toasts, an OK-only message box, the start of today and measured text width.
 */
package com.DalvoVan.Helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.widget.Toast;

import java.util.Calendar;

public class Functions {

    public static Toast showToast(Context context, String text) {
        // Uses the long toast duration by default.
        return showToast(context, text, Toast.LENGTH_LONG);
    }

    public static Toast showToast(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
        return toast;
    }

    // An empty title shows the message without a title.
    public static void showMessageBox(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);

        // The title must not be null, since equals is called on it.
        if (!title.equals("")) builder.setTitle(title);

        builder.show();
    }

    // Today at 00:00:00.000
    public static Calendar today() {
        Calendar cal = Calendar.getInstance();
        // Uses the default time zone and keeps the date, so 15:42:10.500 becomes 00:00:00.000 of
        // the same day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static int getTextWidth(String text, Paint paint) {
        // Rounds the float width to the nearest pixel, so 12.5 becomes 13.
        return Math.round(paint.measureText(text));
    }
}
