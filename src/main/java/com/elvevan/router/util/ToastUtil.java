/*
 * Shows long toasts through one shared Toast, cancelling the previous one first, so a new message
 * replaces it instead of queueing behind it.
 */
package com.elvevan.router.util;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

import com.elvevan.router.R;

public class ToastUtil {
    private static Toast toast;
    public static void show(Context context, String msg) {
        if (toast != null) {
            try {
                toast.cancel();
            } catch (Exception e) {}
        }
        // A null context returns after the old toast is cancelled, so nothing is shown.
        if (context == null) return;
        toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        // The message is drawn in a custom TextView: white 14sp text on the toast_bg drawable.
        TextView textView = new TextView(context);
        textView.setText(msg);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        textView.setBackgroundResource(R.drawable.toast_bg);

        toast.setView(textView);
        toast.show();
    }

    public static void showUnstyled(Context context, String msg) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (toast == null) {
            // Same flow, with a plain TextView and no context check.
            toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            TextView textView = new TextView(context);
            textView.setText(msg);

            toast.setView(textView);
        }
        toast.show();
    }
}
